/*
 * Changes the signed-in user's password through a PATCH to the change-password route for the
 * user's id, and reports the outcome to the caller as RESULT_OK or RESULT_CANCELED. onCreate reads
 * the passwordExpired extra to choose the title and show the expiry notice, then wires Cancel and
 * Submit. changePassword checks the three fields locally and starts a SubmitFormTask, and
 * onTaskComplete handles the response by status. Submit is disabled while a request is pending and
 * re-enabled on a mismatch, on missing input and on each non-success status.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    private static final String TAG = "ChangePasswordActivity";
    private static final int TASK_CHANGE_PASSWORD = 1;
    /**
     * Held so changePassword and onTaskComplete can disable and re-enable it around a request.
     */
    private Button btnSubmit;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // When the password has expired, the title is changed before super.onCreate and
        // setContentView; otherwise the default title stays.
        boolean passwordExpired = intent.getBooleanExtra("passwordExpired", false);

        if (passwordExpired) {
            setTitle(R.string.title_password_expired);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // If this activity was triggered due to the password being expired, we need to show a warning as such
        findViewById(R.id.tv_change_password_msg).setVisibility(passwordExpired ? View.VISIBLE : View.GONE);

        // Cancel and Back both report RESULT_CANCELED, which lets the caller tell an aborted
        // change from a completed one.
        findViewById(R.id.btn_cancel_password_change).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        btnSubmit = findViewById(R.id.confirm_password_change);
        btnSubmit.setOnClickListener(v -> changePassword());
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void changePassword() {
        try {
            // Disabled first to block a second submit while this one is in flight.
            btnSubmit.setEnabled(false);
            final RequiredTextField currentPasswordField = RequiredTextField.from(this, R.id.et_current_password);
            final RequiredTextField newPasswordField = RequiredTextField.from(this, R.id.et_new_password);
            final RequiredTextField confirmPasswordField = RequiredTextField.from(this, R.id.et_confirm_password);

            final String currentPassword = currentPasswordField.getText();
            final String newPassword = newPasswordField.getText();
            final String confirmPassword = confirmPasswordField.getText();

            // Exact, case-sensitive comparison; the confirmation is still sent, so the server can
            // reject it too.
            if (newPassword.equals(confirmPassword)) {
                Map<String, String> params = new HashMap<>(4);
                // The current User's email is sent along with both copies of the new password.
                params.put("email", User.getInstance().getEmail());
                params.put("currentPassword", currentPassword);
                params.put("newPassword", newPassword);
                params.put("newPasswordConfirmation", confirmPassword);
                final SubmitFormTask task = new SubmitFormTask(HttpRequestMethod.PATCH, getString(R.string.route_change_password, User.getInstance().getId()));
                task.asType(FormType.URL_ENCODED)
                        .formData(params)
                        .listener(TASK_CHANGE_PASSWORD, this)
                        .execute();
            } else {
                // On a mismatch nothing is sent; both new-password fields are flagged and focus
                // moves to the first.
                btnSubmit.setEnabled(true);
                newPasswordField.getView().setError(getString(R.string.error_password_no_match));
                confirmPasswordField.getView().setError(getString(R.string.error_password_no_match));
                newPasswordField.getView().requestFocus();
            }
        } catch (NullPointerException nex) {
            btnSubmit.setEnabled(true);
            Log.d(TAG, "Required text was missing");
        }
    }

    @Override
    public final void onTaskComplete(int id, HttpResponse response) {
        // The task id is not checked, since this screen starts only one kind of task; 200 and 204
        // both count as success.
        switch (response.getResponseStatus().getCode()) {
            case 200:
            case 204:
                Toast.makeText(this, getString(R.string.toast_password_changed), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;

            case 400:
                btnSubmit.setEnabled(true);
                try {
                    JSONArray errors = response.getErrorsAsJsonArray();
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        String source = error.getString("source");

                        switch (source) {
                            case "currentPassword":
                                EditText currentPassword = findViewById(R.id.et_current_password);
                                currentPassword.setError(error.getString("message"));
                                currentPassword.requestFocus();
                                break;

                            // Server errors tagged validation are shown on the new password field,
                            // the same as newPassword errors.
                            case "validation":
                            case "newPassword":
                                EditText newPassword = findViewById(R.id.et_new_password);
                                newPassword.setError(error.getString("message"));
                                newPassword.requestFocus();
                                break;

                            case "newPasswordConfirmation":
                                EditText confirmPassword = findViewById(R.id.et_confirm_password);
                                confirmPassword.setError(error.getString("message"));
                                confirmPassword.requestFocus();
                                break;

                            // Each error with an unrecognised source produces its own toast
                            // through HttpResponse.
                            default:
                                response.displayErrorAsToast(this);
                        }
                    }
                } catch (JSONException jex) {
                    response.displayErrorAsToast(this);
                }
                break;

            // An expired session re-enables Submit, explains with a toast and opens the login
            // dialog.
            case 401:
                btnSubmit.setEnabled(true);
                Toast.makeText(this, getString(R.string.error_log_in), Toast.LENGTH_LONG).show();
                openLoginDialog();
                break;

            default:
                btnSubmit.setEnabled(true);
                response.displayErrorAsToast(this);
                break;
        }
    }
}
