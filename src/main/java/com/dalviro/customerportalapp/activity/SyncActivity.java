/*
 * Polls the server for the account's sync state and opens the main screen once the state leaves
 * its startup phases. onCreate finishes at once when there is no user; otherwise getData sends a
 * GET, and this activity handles the reply in onTaskComplete. While the status is
 * PROCESSING_PHASE_ONE or INITIALIZING, sleepThenGetState waits and calls getData again. The loop
 * ends on any other status, a login response or an error.
 */
package com.dalviro.customerportalapp.activity;

import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_SEE_OTHER;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

public class SyncActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "SyncActivity";
    private static final int TASK_GET_SYNC = 1;
    /**
     * The wait between polls, in milliseconds.
     */
    private static final int SYNC_RETRY_DELAY = 500;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sync);

        final User user = User.getInstance();
        if (user == null) {
            Log.e(TAG, "User was null");
            finish();
        } else {
            this.getData();
        }
    }

    @Override
    protected final void getData() {
        final String route = getString(R.string.route_refresh_state, User.getInstance().getAccountName());
        new HttpTask(HttpRequestMethod.GET, route).listener(TASK_GET_SYNC, this).execute();
    }

    @Override
    public final void onTaskComplete(final int taskId, @NonNull final HttpResponse response) {
        // Once the user has left the sync screen, polling stops and the main screen is not opened.
        if (isFinishing()) {
            return;
        }
        final int statusCode = response.getResponseStatus().getCode();

        switch (statusCode) {
            case HTTP_OK:

                // A body with no status reads as UNKNOWN. That counts as finished, so the main
                // screen opens.
                final String stateStatus = response.optBodyAsJsonObject().optString("status", "UNKNOWN");

                Log.d(TAG, "Sync status " + stateStatus);
                if (stateStatus.equals("PROCESSING_PHASE_ONE") || stateStatus.equals("INITIALIZING")) {
                    sleepThenGetState();
                } else {
                    this.startActivity(new Intent(this, MainActivity.class));
                    // finishAffinity closes this activity and the ones beneath it in the task, so
                    // pressing back from the main screen does not return here.
                    this.finishAffinity();
                }
                break;
            // Both of these statuses stop polling and open the login dialog.
            case HTTP_SEE_OTHER:
            case HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                // Any other status stops polling and leaves the next step to showRetry.
                this.showRetry();
        }

    }

    private void sleepThenGetState() {
        // The wait runs on its own thread so the UI thread is never blocked. getData then runs
        // on the UI thread, where the request must be started.
        new Thread(() -> {
            try {
                Thread.sleep(SYNC_RETRY_DELAY);
                SyncActivity.this.runOnUiThread(SyncActivity.this::getData);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w(TAG, "Sleeping thread interrupted");
                SyncActivity.this.runOnUiThread(SyncActivity.this::getData);
            }
        }).start();
    }
}
