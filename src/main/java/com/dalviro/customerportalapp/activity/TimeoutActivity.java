/*
 * Asks whether to keep the session, counting down one minute and logging out when the time runs
 * out or the user declines. Yes sends a keep-alive GET, and onTaskComplete uses its reply to
 * either close the prompt or log out. Without a stored user, logout runs at once and neither the
 * timer nor the buttons are set up, which is why finish and onDestroy check the timer for null.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

public class TimeoutActivity extends AppCompatActivity implements AsyncTaskListener<HttpResponse> {

    private static final int TASK_KEEP_ALIVE = 1;
    /**
     * The countdown length and the tick interval, in milliseconds.
     */
    private final long ONE_MINUTE = 60000;
    private final long ONE_SECOND = 1000;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_timeout);

        // Taps outside the prompt do not close it.
        this.setFinishOnTouchOutside(false);

        if (!User.exists()) {
            this.logout();
        } else {
            final View btnNo = this.findViewById(R.id.btn_no);
            btnNo.setOnClickListener((View v) -> this.logout());

            final View btnYes = this.findViewById(R.id.btn_yes);
            btnYes.setOnClickListener((View v) -> {
                // Both buttons are disabled so a second tap can neither send another request nor
                // log out while the keep-alive is pending.
                btnYes.setEnabled(false);
                btnNo.setEnabled(false);
                new HttpTask(HttpRequestMethod.GET, this.getString(R.string.route_keep_alive)).listener(TASK_KEEP_ALIVE, this).execute();
            });

            final TextView tvTimeout = (TextView) this.findViewById(R.id.tv_timeout);
            this.countDownTimer = new CountDownTimer(ONE_MINUTE, ONE_SECOND) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    // Shows whole seconds left; for example, 42,500 ms remaining displays as 42.
                    tvTimeout.setText(TimeoutActivity.this.getString(R.string.info_timeout, millisUntilFinished / ONE_SECOND));
                }

                @Override
                public void onFinish() {
                    TimeoutActivity.this.logout();
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the timeout prompt has to be answered
    }

    @Override
    public void onTaskComplete(final int taskId, @NonNull final HttpResponse response) {

        // Only the keep-alive reply is acted on. A failed extension logs out rather than leaving
        // the prompt open.
        if (taskId == TASK_KEEP_ALIVE) {
            if (response.getResponseStatus().isOK()) {
                Toast.makeText(this, R.string.toast_session_extended, Toast.LENGTH_LONG).show();
                this.finish();
            } else {
                Toast.makeText(this, R.string.toast_session_extension_failed, Toast.LENGTH_LONG).show();
                this.logout();
            }
        }
    }

    @Override
    public void finish() {
        // Cancelling here means that a user who answers in time is not logged out when the minute
        // runs out.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A recreated prompt starts its own timer, so this one must not log out later.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Clears the stored user, opens login in a new task with the old task cleared, then clears
     * cookies and finishes. As a result, back cannot return to the screens behind the prompt.
     */
    private void logout() {
        User.clear();

        final Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        CustomerPortalManager.getInstance().clearCookies();
        this.finish();
    }
}
