/*
 * Runs the second registration step, which creates the account after the terms checkbox is ticked.
 * It validates the phone, email and password entries, combines them with the location and customer
 * saved by step one in RegisterViewModel, and posts a URL-encoded sign-up form. Email and the raw
 * phone number are stored in the view model before the request is sent. onTaskComplete advances
 * the MultistepActivity on a 200 reply, maps 400 field errors onto the matching inputs, and shows
 * a dialog for anything else.
 */
package com.dalviro.customerportalapp.fragment.register;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.fragment.TermsCheckFragment;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second step of the registration process
 */
public class RegisterStep2Fragment extends DefaultFragment {

    // Tag for logging
    private static final String TAG = "RegisterStep2";

    // Task identifiers
    private static final int TASK_SIGN_UP = 1;

    // ViewModel to share and hold data between fragments.
    private RegisterViewModel registerViewModel;

    // References to views in the layout that will be accessed dynamically
    private RequiredTextField etEmail, etPassword, etConfirmPassword, etPhone, etName;
    /**
     * Continue is disabled from the start of validation until a response arrives or a check fails.
     */
    private Button btnContinue;

    /**
     * The view model is scoped to the activity, so it is the same instance step one wrote location
     * and customer into.
     */
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_register_step2, container, false);

        if(getActivity() != null) {
            registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);

            etEmail = RequiredTextField.from(layout, R.id.et_email);
            etPassword = RequiredTextField.from(layout, R.id.et_password);
            etConfirmPassword = RequiredTextField.from(layout, R.id.et_confirm_password);
            etPhone = RequiredTextField.from(layout, R.id.et_cell_phone);
            etName = RequiredTextField.from(layout, R.id.et_name);
            btnContinue = layout.findViewById(R.id.btn_continue);

            btnContinue.setOnClickListener(v -> createAccount());
            // The watcher formats the number as it is typed. The validators check that formatted
            // text, and RawPhoneFormatter converts it before it is sent.
            etPhone.getView().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        return layout;
    }

    /**
     * Attempt to create the account.
     */
    private void createAccount() {
        // Validate user input
        try {
            // Get the checkbox fragment
            TermsCheckFragment checkFragment = (TermsCheckFragment) Objects.requireNonNull(getChildFragmentManager().findFragmentById(R.id.terms_check_fragment));
            // Make sure it has been checked
            if (checkFragment.requireChecked()) {
                // Continue is disabled before validation, so every early return below re-enables
                // it.
                btnContinue.setEnabled(false);

                String name = etName.getText();
                // Location and customer come from step one, not from this form.
                String location = registerViewModel.getLocation();
                String customer = registerViewModel.getCustomer();
                String email = etEmail.getText();
                String phone = etPhone.getText();
                String password = etPassword.getText();
                String confirmPassword = etConfirmPassword.getText();

                // The two validators differ only in their argument; a number that passes without
                // an area code but fails with one is reported as missing only the area code.
                PhoneValidator digitPhoneValidator = new PhoneValidator(PhoneValidator.WITH_AREA_CODE);
                PhoneValidator rawPhoneValidator = new PhoneValidator(PhoneValidator.WITHOUT_AREA_CODE);

                // Ensure the phone number is valid.
                if (!digitPhoneValidator.isValid(phone)) {
                    // If it passes the other check, only the area code is missing.
                    if (rawPhoneValidator.isValid(phone)) {
                        // This branch is reached only when the number fails the area-code check
                        // but passes the check without one.
                        etPhone.getView().setError(getString(R.string.error_no_area_code));
                    }
                    // Otherwise, that is a general error.
                    else {
                        etPhone.getView().setError(getString(R.string.error_invalid_phone_number));
                    }
                    // Each validation failure stops at the first bad field. Phone is checked
                    // first, then email, then the passwords.
                    etPhone.getView().requestFocus();
                    btnContinue.setEnabled(true);
                    return;
                }

                // Ensure the email is valid
                EmailValidator emailValidator = new EmailValidator();
                // The email is checked only after the phone number has passed.
                if (!emailValidator.isValid(email)) {
                    etEmail.getView().setError(getString(R.string.error_invalid_email));
                    etEmail.getView().requestFocus();
                    btnContinue.setEnabled(true);
                    return;
                }

                // Ensure that the password and confirmation match
                if (!password.equals(confirmPassword)) {
                    // Both password fields are flagged, and focus goes to the first one.
                    etPassword.getView().setError(getString(R.string.error_password_no_match));
                    etConfirmPassword.getView().setError(getString(R.string.error_password_no_match));
                    etPassword.getView().requestFocus();
                    btnContinue.setEnabled(true);
                    return;
                }

                // Convert the phone number to raw format for the server.
                String rawPhone = new RawPhoneFormatter().format(phone);


                // Exactly seven fields are put in the map, matching its starting capacity.
                Map<String, String> formData = new HashMap<>(7);
                formData.put("name", name);
                formData.put("location", location);
                formData.put("customer", customer);
                formData.put("email", email);
                // The server receives the raw phone number, while the field keeps its formatted
                // text.
                formData.put("phone", rawPhone);
                // Both password copies are sent, and a 400 reply may name either one as its
                // source.
                formData.put("password1", password);
                formData.put("password2", confirmPassword);

                // Email and phone are stored before the response arrives. The next step reads the
                // email to show where the activation message went.
                registerViewModel.setEmail(email);
                registerViewModel.setPhone(rawPhone);

                // The dialog is closed in onTaskComplete.
                showLoaderDialog(R.string.info_creating_account);

                // Posts to a different route than step one, and the reply returns through
                // onTaskComplete under TASK_SIGN_UP.
                new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_sign_up_new))
                        .asType(FormType.URL_ENCODED)
                        .formData(formData)
                        .listener(TASK_SIGN_UP, RegisterStep2Fragment.this)
                        .execute();
            }
        } catch (NullPointerException npe) {
            // RequiredTextField is expected to throw a NullPointerException for missing required
            // text. Continue is re-enabled because it was disabled at the top of the try.
            Log.d(TAG, "Required text was missing");
            btnContinue.setEnabled(true);
        }
    }

    /**
     * Only one task id exists here, so the id is not checked. The dialog is hidden and Continue
     * re-enabled for every status, including 200.
     */
    @Override
    public final void onTaskComplete(int id, HttpResponse response) {
        if(isAdded()) {
            hideLoaderDialog();
            btnContinue.setEnabled(true);
            if(getContext() != null) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                // The same title is used for every error dialog in this method.
                builder.setTitle(getString(R.string.error_verifying_account));
                builder.setPositiveButton(getString(R.string.action_ok), null);

                // The branch is chosen from the numeric status: 200 advances, 400 maps field
                // errors, and any other code shows a general dialog.
                switch (response.getResponseStatus().getCode()) {
                    // If the task succeeded, move to the next step.
                    case HttpURLConnection.HTTP_OK:
                        // Get the current activity
                        MultistepActivity activity = (MultistepActivity) getActivity();
                        // Move to the next step
                        if(activity != null)
                            activity.goToNextStep();
                        break;

                    // If the user data was invalid, show the appropriate errors.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        btnContinue.setEnabled(true);
                        try {
                            // Get the array of errors
                            JSONArray errors = response.getErrorsAsJsonArray();
                            // Go through each error
                            for (int i = 0; i < errors.length(); i++) {
                                // Each error needs a "source" and a "message". A missing key jumps
                                // to the catch after earlier entries were applied.
                                JSONObject error = errors.getJSONObject(i);
                                // Check what it applies to and set the error message accordingly
                                switch (error.getString("source")) {
                                    // Field errors are set on the matching input, and the last one
                                    // handled in the loop keeps focus.
                                    case "email":
                                        etEmail.getView().setError(error.getString("message"));
                                        etEmail.getView().requestFocus();
                                        break;

                                    case "phone":
                                        etPhone.getView().setError(error.getString("message"));
                                        etPhone.getView().requestFocus();
                                        break;

                                    case "password1":
                                        etPassword.getView().setError(error.getString("message"));
                                        etPassword.getView().requestFocus();
                                        break;

                                    case "password2":
                                        etConfirmPassword.getView().setError(error.getString("message"));
                                        etConfirmPassword.getView().requestFocus();
                                        break;

                                    default:
                                        // Each error from an unknown source, such as name,
                                        // location or customer, opens its own dialog from the
                                        // shared builder.
                                        builder.setMessage(error.getString("message"));
                                        builder.create().show();
                                }
                            }
                        } catch (JSONException ignored) {
                            // If the error list cannot be read as expected, the whole error text
                            // is shown instead.
                            builder.setMessage(response.getErrorText());
                            builder.create().show();
                        }
                        break;

                    // Otherwise, show an error dialog
                    default:
                        // Create and display an appropriate error message.
                        builder.setMessage(response.getResponseStatus().toString());
                        // Other statuses show only the status text in the dialog.
                        builder.create().show();
                }

            }
        }
    }
}
