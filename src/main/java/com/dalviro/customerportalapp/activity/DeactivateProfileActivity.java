/*
 * Guards deactivation behind a checkbox and sends one POST to the deactivate route through
 * HttpTask, with this activity as the listener. It then branches on the response code: success
 * logs out, an expired session opens the login dialog from DefaultActivity, and anything else
 * shows the server's errors. The loader dialog shown on click is hidden as soon as any response
 * arrives.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

import java.util.Objects;

/**
 * Deactivates the signed-in user's profile once the user ticks the confirmation, then logs out.
 */
public class DeactivateProfileActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    private static final int TASK_DEACTIVATE_PROFILE = 1;

    private Button btnDeactivate;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deactivate_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if there is no action bar; the layout's toolbar is installed as one on the line
        // above.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        btnDeactivate = findViewById(R.id.btn_deactivate);
        CheckBox cbConfirm = findViewById(R.id.cb_confirm_deactivate);
        // Deactivation cannot be undone, so the button only works while the box is ticked.
        cbConfirm.setOnCheckedChangeListener((view, checked) -> btnDeactivate.setEnabled(checked));

        btnDeactivate.setOnClickListener(v -> {
            // Disabled before sending so a second tap cannot post twice; each failure branch below
            // turns it back on.
            btnDeactivate.setEnabled(false);
            showLoaderDialog(R.string.info_deactivating_profile);
            new HttpTask(HttpRequestMethod.POST, getString(R.string.route_deactivate_profile))
                    .listener(TASK_DEACTIVATE_PROFILE, this)
                    .execute();
        });

        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        hideLoaderDialog();

        switch (response.getResponseStatus().getCode()) {
            case 200:
            case 204:
                // Logged out as the drawer's Logout does.
                MainActivity.logout(this);
                break;

            // Both codes mean the session is gone. After login, DefaultActivity calls getData,
            // which this activity does not override, so the user presses the button again to
            // retry.
            case 303:
            case 401:
                btnDeactivate.setEnabled(true);
                openLoginDialog();
                break;

            default:
                btnDeactivate.setEnabled(true);
                response.displayErrorsAsDialog(this, R.string.error_generic);
                break;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
