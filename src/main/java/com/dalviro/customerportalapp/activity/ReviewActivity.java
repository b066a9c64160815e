/*
 * Asks the signed-in user to confirm or correct their cell phone number. On creation it loads the
 * profile with a GET request, fills the phone field and enables confirm. Confirm validates the
 * number and sends it in a PATCH form. Both responses come back through onTaskComplete, keyed by
 * task id. The activity ends with RESULT_OK after a successful update or when the user picks
 * later, and with RESULT_CANCELED on back.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    /**
     * Task ids passed with each request and matched in onTaskComplete to pick the response
     * handler.
     */
    private static final int TASK_GET_PROFILE = 1;
    private static final int TASK_SET_REVIEW = 2;

    private TextInputEditText etCellPhone;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        etCellPhone = findViewById(R.id.et_phone);
        // The watcher inserts formatting characters as the user types, so the text read back later
        // contains them.
        etCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> updateProfileReview());

        findViewById(R.id.btn_later).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

        getData();
    }

    @Override
    protected void getData() {
        long userId = User.getInstance().getId();
        String url = getString(R.string.route_profile_settings, userId);
        new HttpTask(HttpRequestMethod.GET, url)
            .listener(TASK_GET_PROFILE, this)
            .execute();
    }

    private void updateProfileReview() {
        if (checkPhoneNumber(etCellPhone)) {
            // Disabled while the PATCH is in flight so repeated taps send one request;
            // onSetProfile re-enables it only on failure.
            btnConfirm.setEnabled(false);

            long userId = User.getInstance().getId();
            String formattedMobilePhone = Objects.requireNonNull(etCellPhone.getText()).toString();
            // The formatted field text is converted with RawPhoneFormatter before it is sent.
            String rawMobilePhone = new RawPhoneFormatter().format(formattedMobilePhone);
            String url = getString(R.string.route_update_profile_review, userId);

            Map<String, String> data = new HashMap<>(1);
            // This key must match the error source checked in onSetProfile, or server errors will
            // not land on the phone field.
            data.put("updatedMobilePhone", rawMobilePhone);

            new SubmitFormTask(HttpRequestMethod.PATCH, url)
                    .asType(FormType.URL_ENCODED)
                    .formData(data)
                    .listener(TASK_SET_REVIEW, this)
                    .execute();
        }
    }

    /**
     * Passes only a number the 10-digit validator accepts. A number that passes only the 7-digit
     * check gets the missing-area-code error, and anything else gets the invalid-number error. In
     * both failing cases focus moves to the field and false is returned.
     */
    private boolean checkPhoneNumber(EditText phone)
    {
        try {
            RequiredTextField phoneNumber = new RequiredTextField(phone);
            String phoneStr = phoneNumber.getText();
            PhoneValidator validator10Digit = new PhoneValidator(PhoneValidator.WITH_AREA_CODE);
            PhoneValidator validator7Digit = new PhoneValidator(PhoneValidator.WITHOUT_AREA_CODE);

            if (validator10Digit.isValid(phoneStr)) {
                return true;
            } else if (validator7Digit.isValid(phoneStr)) {
                phone.setError(getString(R.string.error_no_area_code));
            } else {
                phone.setError(getString(R.string.error_invalid_phone_number));
            }

            phone.requestFocus();
        } catch (NullPointerException e) {
            // No text, do nothing
        }

        return false;
    }

    private void onGetProfile(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            // optString yields an empty string when the body lacks phoneCell, so the field is left
            // empty rather than failing.
            etCellPhone.setText(response.optBodyAsJsonObject().optString("phoneCell"));
            btnConfirm.setEnabled(true);
        } else {
            response.displayErrorAsToast(this);
            showRetry();
        }
    }

    private void onSetProfile(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            Toast.makeText(this, R.string.toast_review_complete, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else {
            btnConfirm.setEnabled(true);

            try {
                JSONArray errors = response.getErrorsAsJsonArray();
                // Each error whose source is updatedMobilePhone is shown on the phone field.
                // Errors with other sources are skipped without any toast.
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);

                    if (error.getString("source").equals("updatedMobilePhone")) {
                        etCellPhone.setError(error.getString("message"));
                        etCellPhone.requestFocus();
                    }
                }
            } catch (JSONException e) {
                // A JSONException while reading the errors, such as an entry without source or
                // message, falls back to the generic error toast.
                response.displayErrorAsToast(this);
            }
        }
    }

    @Override
    public void onTaskComplete(int taskId, HttpResponse response) {
        switch (taskId) {
            case TASK_GET_PROFILE:
                onGetProfile(response);
                break;
            case TASK_SET_REVIEW:
                onSetProfile(response);
                break;
        }
    }

    /**
     * Back reports RESULT_CANCELED, unlike the later button, which reports RESULT_OK, so callers
     * can tell a skip from a dismissal.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
