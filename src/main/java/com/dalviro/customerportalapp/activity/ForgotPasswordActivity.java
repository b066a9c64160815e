/*
 * Lets a user ask for a password reset by email. The reset button checks the typed address, swaps
 * itself for a progress bar and posts the address to the forgot-password route through an
 * HttpTask, with this activity as its listener. onTaskComplete then either confirms with a toast
 * and closes the screen, or restores the button and shows the server's error on the email field.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements AsyncTaskListener<HttpResponse> {

    /**
     * Task id handed to the HttpTask and matched in onTaskComplete, so this reply is told apart
     * from any other task.
     */
    private static final int TASK_RESET_PASSWORD = 1;
    private static final String TAG = "ForgotPasswordActivity";

    private Button btnResetPassword;
    private TextInputEditText tvEmail;
    private ProgressBar progressBar;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        btnResetPassword = findViewById(R.id.btn_reset_password);
        tvEmail = findViewById(R.id.tv_twitter);
        progressBar = findViewById(R.id.progress_bar);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> finish());

        btnResetPassword.setOnClickListener(view -> {
            try {
                final JSONObject resetPasswordData = new JSONObject();
                String email = new RequiredTextField(tvEmail).getText();

                // An invalid address sends nothing and marks the field with an error instead. The
                // button is hidden and disabled only once a request really goes out, so it can't
                // be pressed twice for one request.
                if (new EmailValidator().isValid(email)) {
                    btnResetPassword.setEnabled(false);
                    btnResetPassword.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    resetPasswordData.put("email", email);
                    // With Android's JSONObject, putting a null value removes the key, so the body
                    // carries only the email.
                    resetPasswordData.put("password", null);
                    new HttpTask(HttpRequestMethod.POST, getString(R.string.route_forgot_password))
                            .jsonData(resetPasswordData)
                            .listener(TASK_RESET_PASSWORD, this)
                            .execute();
                } else {
                    tvEmail.setError(getString(R.string.error_invalid_email));
                    tvEmail.requestFocus();
                }
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException creating password reset data", ex);
            } catch (NullPointerException ex) {
                Log.d(TAG, "Email was null");
            }
        });

    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse data) {
        switch (taskId) {
            case TASK_RESET_PASSWORD:
                // Any non-OK status takes the else branch, which undoes the loading state set by
                // the click handler so the user can try again.
                if (data.getResponseStatus().isOK()) {
                    Toast.makeText(this,
                            getString(R.string.toast_password_reset_sent),
                            Toast.LENGTH_LONG).show();

                    finish();
                } else {
                    btnResetPassword.setVisibility(View.VISIBLE);
                    btnResetPassword.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    tvEmail.requestFocus();

                    try {
                        // The error text may be JSON or plain text. {"message":"Unknown email"}
                        // shows Unknown email. Plain text, or JSON without a message key, makes
                        // the parse or getString throw, and the raw text is shown instead.
                        JSONObject error = new JSONObject(data.getErrorText());
                        tvEmail.setError(error.getString("message"));
                    } catch (JSONException ex) {
                        tvEmail.setError(data.getErrorText());
                    }
                }
                break;

            default:
                break;
        }
    }
}
