package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base for activities that load data over HTTP, the counterpart of DefaultFragment: it provides the
 * progress dialog, the menu spinner, the retry snackbar and the login round trip, and subclasses
 * supply getData. A "theme" extra (a style resource id) is applied before the activity is created.
 */
public abstract class DefaultActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and reused for every request until onDestroy.
     */
    private AlertDialog loaderDialog;

    private ActivityResultLauncher<Intent> loginLauncher;

    /**
     * Sets no content view: subclasses set their layout before or after calling this, so every
     * view lookup below happens only when a helper is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0 is never a valid resource id, so it means no theme was passed.
        int theme = getIntent().getIntExtra("theme", 0);
        if (theme != 0) {
            // Must come before super.onCreate and before any view is inflated, or those views keep
            // the manifest theme.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(R.layout.dialog_progressbar_text);
        // Back and outside touches cannot close it. Only hideLoaderDialog and onDestroy do.
        builder.setCancelable(false);
        this.loaderDialog = builder.create();

        // Registration must happen during onCreate. Whatever result the login activity returns,
        // the data is reloaded.
        this.loginLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            showMenuLoader();
                            // If a subclass keeps the empty getData, only the spinner is shown
                            // here.
                            getData();
                        });
    }

    /**
     * Subclasses override this to load their data; it is called again by retry and after login.
     */
    protected void getData() {
        // Nothing to load by default.
    }

    protected final void showMenuLoader() {
        setMenuLoaderVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's space in the menu layout.
     */
    protected final void hideMenuLoader() {
        setMenuLoaderVisibility(View.INVISIBLE);
    }

    private void setMenuLoaderVisibility(int visibility) {
        // nav_loading is found only when the current layout or menu contains it. Otherwise the
        // call does nothing.
        ProgressBar progressBar = findViewById(R.id.nav_loading);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * The snackbar stays until the user acts on it; pressing retry calls getData again. Nothing is
     * shown when the layout has no main_layout.
     */
    protected final void showRetry() {
        View content = findViewById(R.id.main_layout);
        if (content != null) {
            Snackbar.make(content, R.string.snackbar_error_getting_data, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_retry, view -> getData())
                    .show();
        }
    }

    /**
     * The dialog's content view only exists after show(), which is why the lookup comes after it.
     */
    protected final void showLoaderDialog() {
        loaderDialog.show();
        TextView message = loaderDialog.findViewById(R.id.tv_dialog_message);
        if (message != null) {
            // The dialog is reused, so a message from an earlier call would otherwise still be
            // showing.
            message.setVisibility(View.GONE);
        }
    }

    protected final void showLoaderDialog(int messageResId) {
        loaderDialog.show();
        TextView message = loaderDialog.findViewById(R.id.tv_dialog_message);
        if (message != null) {
            message.setText(messageResId);
            message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide() keeps the dialog for reuse; it is dismissed only in onDestroy.
     */
    protected final void hideLoaderDialog() {
        loaderDialog.hide();
    }

    protected final void openLoginDialog() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Asks LoginActivity to present itself as a dialog.
        intent.putExtra("showAsDialog", true);
        loginLauncher.launch(intent);
    }

    /**
     * The dialog is dismissed first so that it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        // Null only if onCreate did not get as far as building the dialog.
        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }
        super.onDestroy();
    }
}
