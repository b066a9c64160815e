/*
 * Drives sign-in as a chain of requests whose responses all land in onTaskComplete and are told
 * apart by task id. The login POST comes first, then the user info GET, then the utility details
 * GET, and each starts only when the one before it succeeded. The user info is kept in userInfo,
 * and the last step uses it to queue follow-up screens, which followUpLauncher opens one by one
 * before the account list or sync screen. Any failure restores the form through showForm, which
 * undoes the spinner and button swap made in signIn.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AuthorizedUserInfo;
import com.dalviro.customerportalapp.model.customerportal.UtilityDetails;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in: posts the credentials, loads the user info and the utility's settings, runs
 * the follow-up screens the server asks for, then opens the account list or the sync screen. With
 * the "showAsDialog" extra it only renews the session and returns RESULT_OK to its caller.
 */
public class LoginActivity extends AppCompatActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "LoginActivity";
    /**
     * Ids passed to listener so onTaskComplete can route each response; any other id is ignored.
     */
    private static final int TASK_LOGIN = 1;
    private static final int TASK_USER_INFO = 2;
    private static final int TASK_UTILITY_DETAILS = 3;

    private TextInputEditText etEmail;
    private TextInputEditText etPassword;
    private Button btnSignIn;
    private ProgressBar progressBar;

    /**
     * Read once from the intent in onCreate; when true, sign-in stops after the login POST.
     */
    private boolean showAsDialog;
    /**
     * Set by onUserInfo and read in onUtilityDetails, which can only run after it because its
     * request is started from there.
     */
    private AuthorizedUserInfo userInfo;
    /**
     * Screens the server asked for after sign-in, opened one at a time in this order.
     */
    private final Queue<Intent> followUps = new ArrayDeque<>();
    private ActivityResultLauncher<Intent> followUpLauncher;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        showAsDialog = getIntent().getBooleanExtra("showAsDialog", false);

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnSignIn = findViewById(R.id.btn_sign_in);
        progressBar = findViewById(R.id.progress_bar);

        btnSignIn.setOnClickListener(view -> signIn());

        // Registering, resetting the password and the login settings start new flows, so they
        // are not offered while renewing a session.
        findViewById(R.id.layout_login_links).setVisibility(showAsDialog ? View.GONE : View.VISIBLE);
        // These screens are started without expecting a result, so this activity stays underneath
        // them.
        findViewById(R.id.btn_register).setOnClickListener(view -> startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btn_forgot_password).setOnClickListener(view -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.btn_login_settings).setOnClickListener(view -> startActivity(new Intent(this, LoginSettingsActivity.class)));

        // A follow-up screen that returns RESULT_OK lets the sign-in go on; any other result
        // stops it on this screen.
        followUpLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK advances; leaving a follow-up any other way, for example with
                    // Back, returns the user to the form to sign in again.
                    if (result.getResultCode() == RESULT_OK) {
                        nextFollowUp();
                    } else {
                        showForm();
                    }
                });
    }

    private void signIn() {
        try {
            // Both fields are read before the form is hidden, so a failed read leaves the button
            // visible and sends nothing.
            final String email = new RequiredTextField(etEmail).getText();
            final String password = new RequiredTextField(etPassword).getText();

            btnSignIn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            Map<String, String> params = new HashMap<>(2);
            params.put("email", email);
            params.put("password", password);
            // The credentials go as a URL-encoded form body, and the response comes back to
            // onTaskComplete as TASK_LOGIN.
            new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_login))
                    .asType(FormType.URL_ENCODED)
                    .formData(params)
                    .listener(TASK_LOGIN, this)
                    .execute();
        } catch (NullPointerException ex) {
            // The catch covers a NullPointerException from reading the fields, which the message
            // ties to missing required text; nothing else is done here.
            Log.d(TAG, "Required text was missing");
        }
    }

    private void showForm() {
        progressBar.setVisibility(View.GONE);
        btnSignIn.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        switch (taskId) {
            case TASK_LOGIN:
                onLogin(response);
                break;
            case TASK_USER_INFO:
                onUserInfo(response);
                break;
            case TASK_UTILITY_DETAILS:
                onUtilityDetails(response);
                break;
            default:
                break;
        }
    }

    private void onLogin(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            // A renewed session needs nothing more, so the caller gets RESULT_OK without the user
            // info or settings being loaded again here.
            if (showAsDialog) {
                setResult(RESULT_OK);
                finish();
            } else {
                new HttpTask(HttpRequestMethod.GET, getString(R.string.route_user_info))
                        .listener(TASK_USER_INFO, this)
                        .execute();
            }
            return;
        }

        showForm();
        try {
            // Errors naming a field go on that field; any other error is shown in a dialog.
            boolean unmatched = false;
            // Example: errors [{source: email}, {source: other}] put a message on the email field
            // and, because one error matched no field, also open the dialog. With several field
            // errors, the last one handled gets the focus.
            JSONArray errors = response.getErrorsAsJsonArray();
            for (int i = 0; i < errors.length(); i++) {
                JSONObject error = errors.getJSONObject(i);
                switch (error.optString("source")) {
                    case "email":
                        etEmail.setError(error.getString("message"));
                        etEmail.requestFocus();
                        break;
                    case "password":
                        etPassword.setError(error.getString("message"));
                        etPassword.requestFocus();
                        break;
                    default:
                        unmatched = true;
                }
            }
            // An empty error array also leads to the dialog, so a failure with no field errors
            // still shows something.
            if (unmatched || errors.length() == 0) {
                response.displayErrorsAsDialog(this, R.string.title_login_failed);
            }
        } catch (JSONException ex) {
            // A JSONException, such as from an error without a message, still shows the dialog;
            // any field errors set before it stay.
            response.displayErrorsAsDialog(this, R.string.title_login_failed);
        }
    }

    private void onUserInfo(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            try {
                // User.initialize stores the signed-in user and their accounts for the app;
                // nextFollowUp reads them back through User.getInstance.
                userInfo = JSONUtil.toModel(AuthorizedUserInfo.class, response.getBodyAsJsonObject());
                User.initialize(userInfo.getApplicationUserId(), userInfo.getName(),
                        userInfo.getApplicationUserEmail(), userInfo.isMultiAccount(), userInfo.getAccounts());

                new HttpTask(HttpRequestMethod.GET, getString(R.string.route_utility_details))
                        .listener(TASK_UTILITY_DETAILS, this)
                        .execute();
                return;
            } catch (JSONException ex) {
                // A parse failure falls through to the same form reset and toast as a failed
                // request.
                Log.e(TAG, "JSONException reading the user info", ex);
            }
        }

        showForm();
        response.displayErrorAsToast(this);
    }

    private void onUtilityDetails(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            try {
                saveConfig(JSONUtil.toModel(UtilityDetails.class, response.getBodyAsJsonObject()));

                // Cleared so that screens queued by an earlier sign-in attempt on this activity
                // are not replayed.
                followUps.clear();
                // The queue order is password, review, billing. Example: an expired password plus
                // a billing review give ChangePasswordActivity, then BillingPreferencesActivity,
                // and the second opens only if the first returns RESULT_OK.
                if (userInfo.isPasswordExpired()) {
                    followUps.add(new Intent(this, ChangePasswordActivity.class).putExtra("passwordExpired", true));
                }
                if (userInfo.isReviewRequired()) {
                    followUps.add(new Intent(this, ReviewActivity.class));
                }
                if (userInfo.isBillDeliveryPreferenceReviewRequired()) {
                    followUps.add(new Intent(this, BillingPreferencesActivity.class));
                }
                // With nothing queued, this goes straight on to the next screen.
                nextFollowUp();
                return;
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException reading the utility details", ex);
            }
        }

        showForm();
        response.displayErrorAsToast(this);
    }

    /**
     * Every screen reads these settings from the "config" preferences under the UtilityDetails
     * property names.
     */
    private void saveConfig(UtilityDetails details) {
        // apply writes to disk in the background, but later reads of the same preferences see the
        // new values at once.
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putString("name", details.getName());
        editor.putString("hostName", details.getHostName());
        editor.putBoolean("sitePaymentsEnabled", details.isSitePaymentsEnabled());
        editor.putBoolean("billDeliveryPreferencesAllowBoth", details.isBillDeliveryPreferencesAllowBoth());
        editor.putBoolean("outageApiEnabled", details.isOutageApiEnabled());
        editor.putBoolean("outageReportingEnabled", details.isOutageReportingEnabled());
        editor.putBoolean("serviceRequestsEnabled", details.isServiceRequestsEnabled());
        editor.putBoolean("documentSharingEnabled", details.isDocumentSharingEnabled());
        editor.putBoolean("paperlessBillingEnabled", details.isPaperlessBillingEnabled());
        editor.putBoolean("prepayCreditAsNegative", details.isPrepayCreditAsNegative());
        editor.putBoolean("useSpaDueDate", details.isUseSpaDueDate());
        editor.putBoolean("showAccountStatus", details.isShowAccountStatus());
        editor.putString("prepayLinkUrl", details.getPrepayLinkUrl());
        editor.putString("prepayLinkText", details.getPrepayLinkText());
        editor.putString("secondLinkUrl", details.getSecondLinkUrl());
        editor.putString("secondLinkText", details.getSecondLinkText());
        editor.apply();
    }

    private void nextFollowUp() {
        // Each call opens at most one screen; the launcher's callback calls back here for the next
        // one.
        Intent next = followUps.poll();
        if (next != null) {
            followUpLauncher.launch(next);
            return;
        }

        // SyncActivity works on the current account, which User starts at the first one; with
        // several accounts the user picks one in LocationActivity first.
        if (User.getInstance().isMultiLocation()) {
            startActivity(new Intent(this, LocationActivity.class));
        } else {
            startActivity(new Intent(this, SyncActivity.class));
        }
        // Finished so that Back from the next screen does not return to the sign-in form.
        finish();
    }
}
