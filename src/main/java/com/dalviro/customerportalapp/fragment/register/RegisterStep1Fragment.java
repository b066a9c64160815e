/*
 * Runs the first registration step, which confirms that the entered location and customer numbers
 * belong to an account. On creation it binds the views, disables Continue and requests the
 * registration settings. onGetSettings fills the spinner with the verification methods those
 * settings allow and then enables Continue. On Continue, verifyAccount gathers the form, stores
 * location and customer in the activity-scoped RegisterViewModel, gets a reCAPTCHA token and posts
 * the form. onTaskComplete sends each response to its handler by task id, and a 200 reply from the
 * sign-up route moves the MultistepActivity to its next step.
 */
package com.dalviro.customerportalapp.fragment.register;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.ReCaptchaUtil;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.AccountVerificationSettings;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first step of the registration process
 */
public class RegisterStep1Fragment extends DefaultFragment {

    // Tag for logging
    private static final String TAG = "RegisterStep1";

    // Task identifiers
    private static final int TASK_VERIFY_ACCOUNT = 2, TASK_GET_SETTINGS = 3;

    // References to views in the layout that will be accessed dynamically
    private Spinner spVerificationMethod;
    /**
     * Continue stays disabled until onGetSettings succeeds, so the user cannot submit before the
     * spinner has options.
     */
    private Button btnContinue;
    /**
     * verificationSelect wraps the spinner and is hidden when the settings allow no method. Each
     * of the three layouts is shown only while its method is selected in the spinner.
     */
    private View layoutSSN, layoutPrevStatement, layoutPhoneNumber, verificationSelect;

    // EditTexts for user input.
    private RequiredTextField etSSN, etLocationNumber, etCustomerNumber, etPrevStatement, etPhoneNumber;

    // ViewModel to share and hold data between fragments.
    private RegisterViewModel registerViewModel;

    /**
     * The views and the view model are bound only while an activity is attached, because the view
     * model is scoped to that activity. getData is called whether or not an activity is attached.
     */
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_register_step1, container, false);

        if(getActivity() != null) {
            // The menu loader shown here is hidden at the start of onGetSettings, whether or not
            // the settings call succeeds.
            showMenuLoader();

            etSSN = RequiredTextField.from(layout, R.id.et_ssn);
            etLocationNumber = RequiredTextField.from(layout, R.id.et_location_number);
            etCustomerNumber = RequiredTextField.from(layout, R.id.et_customer_number);
            btnContinue = layout.findViewById(R.id.btn_continue);
            spVerificationMethod = layout.findViewById(R.id.sp_verification_method);
            etPrevStatement = RequiredTextField.from(layout, R.id.et_prev_statement);
            etPhoneNumber = RequiredTextField.from(layout, R.id.et_phone_number);
            layoutSSN = layout.findViewById(R.id.layout_ssn);
            layoutPrevStatement = layout.findViewById(R.id.layout_prev_statement);
            layoutPhoneNumber = layout.findViewById(R.id.layout_phone_number);
            verificationSelect = layout.findViewById(R.id.verification_select);

            // Scoping the view model to the activity lets the later step fragments read the
            // location and customer stored by verifyAccount.
            registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);

            btnContinue.setOnClickListener(v -> verifyAccount());
            // Disable the 'continue' button until the settings call completes.
            btnContinue.setEnabled(false);
        }

        // Starts the settings request, whose response comes back through onTaskComplete under
        // TASK_GET_SETTINGS.
        getData();

        return layout;
    }

    @Override
    protected void getData() {
        // The fragment is passed as the listener, so the settings response arrives in
        // onTaskComplete with id TASK_GET_SETTINGS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_registration_settings))
                .listener(TASK_GET_SETTINGS, this)
                .execute();
    }


    /**
     * Verify that the entered information corresponds to a customer account.
     */
    private void verifyAccount() {

        // Validate user input
        try {
            // Ensure getActivity is not null
            if(getActivity() != null) {
                // If required text is missing, the catch at the end of this method logs it and
                // re-enables Continue instead of submitting.
                String location = etLocationNumber.getText();
                String customer = etCustomerNumber.getText();
                // The map ends with seven keys: location, customer, amount, ssn, phoneNumber,
                // reCaptcha and reCaptchaType. That is one more than the starting capacity given
                // here.
                Map<String, String> data = new HashMap<>(6);
                data.put("location", location);
                data.put("customer", customer);

                // Determine which verification method the user chose and collect the relevant data.
                CharSequence verificationMethod = (CharSequence) spVerificationMethod.getSelectedItem();
                // Default values
                data.put("amount", "");
                // All three method fields are always sent, blank unless their method is selected.
                // The server therefore receives the same key set whichever method is used,
                // including when the spinner is empty.
                data.put("ssn", "");
                data.put("phoneNumber", "");

                // getSelectedItem returns null when the spinner has no items, which happens when
                // the settings allow no method. In that case only the blank defaults are sent.
                if(verificationMethod != null) {
                    // The method is identified by comparing the selected label against the same
                    // string resources that onGetSettings added to the adapter. Both places must
                    // use the same resources, or no branch will match.
                    if (getString(R.string.select_prev_statement).contentEquals(verificationMethod)) {
                        data.put("amount", etPrevStatement.getText());
                    }
                    if (getString(R.string.select_ssn_last_four).contentEquals(verificationMethod)) {
                        data.put("ssn", etSSN.getText());
                    }
                    if (getString(R.string.select_phone_number).contentEquals(verificationMethod)) {
                        // The phone field has a formatting watcher, so its text may contain
                        // separators. RawPhoneFormatter converts it to raw form before it is sent.
                        data.put("phoneNumber", new RawPhoneFormatter().format(etPhoneNumber.getText()));
                    }
                }

                // Location and customer are stored before the request is sent, so they hold the
                // latest input even when verification later fails.
                registerViewModel.setCustomer(customer);
                registerViewModel.setLocation(location);

                // The loader dialog stays up until onVerifyAccount or one of the reCAPTCHA failure
                // handlers below hides it. The success listener is registered against the
                // activity, so Play Services stops delivering to it once that activity is stopped.
                showLoaderDialog(R.string.info_verifying_account);
                // Generate a new ReCAPTCHA token to be validated by the server.
                ReCaptchaUtil.getInstance().getClient().thenAccept((RecaptchaTasksClient client) -> client.executeTask(RecaptchaAction.custom("androidVerifyAccount"))
                        .addOnSuccessListener(getActivity(), (String token) -> {
                            // Add the ReCAPTCHA token and type
                            data.put("reCaptcha", token);
                            // The token and its type are added to the map the lambda captured. The
                            // posted form therefore holds the fields gathered above plus these
                            // two.
                            data.put("reCaptchaType", "ANDROID");
                            // Execute the task to verify the account details
                            new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_sign_up))
                                    .asType(FormType.URL_ENCODED)
                                    .formData(data)
                                    .listener(TASK_VERIFY_ACCOUNT, this)
                                    .execute();

                        })
                        .addOnFailureListener((Exception e) -> {
                            // The token task failed, so no request is sent. Continue was never
                            // disabled in this method, so the user can retry straight away.
                            hideLoaderDialog();
                            Log.e(TAG, "Failed to generate ReCAPTCHA", e);
                            Toast.makeText(getContext(), R.string.error_recaptcha, Toast.LENGTH_SHORT).show();
                        }))
                        .exceptionally((Throwable e) -> {
                            // A client that could not be made, or a task that could not start,
                            // ends the same way as a failed token.
                            hideLoaderDialog();
                            // This handles failures of the future that supplies the client, or of
                            // the callback that starts the token task, in the same way as a failed
                            // token.
                            Log.e(TAG, "Failed to generate ReCAPTCHA", e);
                            Toast.makeText(getContext(), R.string.error_recaptcha, Toast.LENGTH_SHORT).show();
                            // exceptionally must return a value; null completes the chain normally
                            // after the failure has been reported.
                            return null;
                        });

            }
        } catch (NullPointerException npe) {
            // RequiredTextField is expected to throw a NullPointerException for missing required
            // text. No request is sent in that case.
            Log.d(TAG, "Required text was missing");
            btnContinue.setEnabled(true);
        }
    }


    /**
     * Handle the response of {@link #verifyAccount()}
     * @param response The response
     */
    private void onVerifyAccount(@NonNull HttpResponse response) {
        // The dialog is hidden first, so it closes on every status, including the ones that lead
        // to no further dialog.
        hideLoaderDialog();
        if(getContext() != null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            // The builder is prepared up front but shown only on error paths. On a 200 reply it is
            // never displayed.
            builder.setTitle(getString(R.string.error_verifying_account));
            builder.setPositiveButton(getString(R.string.action_ok), null);

            // The branch is chosen from the numeric status: 200 advances, 400 maps field errors,
            // and any other code shows one general dialog.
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
                    // After a 400 the user must correct the input, so Continue is made available
                    // again before the errors are shown.
                    btnContinue.setEnabled(true);
                    try {
                        // Get the array of errors
                        JSONArray errors = response.getErrorsAsJsonArray();
                        // Go through each error
                        for (int i = 0; i < errors.length(); i++) {
                            // Each error needs a "source" and a "message". If a key is missing, a
                            // JSONException jumps to the catch after any earlier entries have
                            // already been applied.
                            JSONObject error = errors.getJSONObject(i);
                            // Check what it applies to and set the error message accordingly
                            switch (error.getString("source")) {
                                case "customer":
                                    // With several field errors, the last one handled in the loop
                                    // ends up holding focus.
                                    etCustomerNumber.getView().setError(error.getString("message"));
                                    etCustomerNumber.getView().requestFocus();
                                    break;

                                case "location":
                                    etLocationNumber.getView().requestFocus();
                                    etLocationNumber.getView().setError(error.getString("message"));
                                    break;

                                default:
                                    // Each error whose source is not a known field shows its own
                                    // dialog. Two such errors therefore open two dialogs, both
                                    // from the same builder.
                                    builder.setMessage(error.getString("message"));
                                    builder.create().show();
                            }
                        }
                    } catch (JSONException ignored) {
                        // If the error list cannot be read as expected, the whole error text is
                        // shown instead.
                        builder.setMessage(response.getErrorText());
                        builder.create().show();
                    }
                    break;

                // Otherwise, show an error dialog
                default:
                    btnContinue.setEnabled(true);
                    // Create and display an appropriate error message.
                    if(response.getErrorText() != null) {
                        builder.setMessage(response.getErrorText());
                    } else {
                        // When the response carries no error text, the status itself is shown so
                        // the dialog is never empty.
                        builder.setMessage(response.getResponseStatus().toString());
                    }
                    builder.create().show();
                    Log.e(TAG, "Got response: " + response.getResponseStatus());
            }



        }
    }

    /**
     * Builds the verification choices from the server settings and enables the form. It is reached
     * only through onTaskComplete with TASK_GET_SETTINGS.
     */
    private void onGetSettings(@NonNull HttpResponse response) {
        hideMenuLoader();
        if(response.getResponseStatus().isOK()) {
            // The response body is mapped onto AccountVerificationSettings, whose three flags
            // decide which methods are offered.
            AccountVerificationSettings registrationSettings = JSONUtil.toModel(AccountVerificationSettings.class, response.optBodyAsJsonObject());

            if (getActivity() != null) {
                ArrayAdapter<CharSequence> verificationOptions = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
                // Show the simple spinner drop down layout when the options are shown, three options, or less if not all are enabled.
                verificationOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Options are added in a fixed order: statement amount, then SSN, then phone. With
                // all three allowed, the spinner shows them in that order and starts on the
                // statement amount.
                if (registrationSettings.isAllowStatementAmount())
                    verificationOptions.add(getString(R.string.select_prev_statement));
                if (registrationSettings.isAllowSocialSecurityNumber())
                    verificationOptions.add(getString(R.string.select_ssn_last_four));
                if (registrationSettings.isAllowPhoneNumber())
                    verificationOptions.add(getString(R.string.select_phone_number));

                // Check if any of the verification methods are enabled.
                // If any are enabled, show the spinner.
                boolean showSpinner = registrationSettings.isAllowStatementAmount() || registrationSettings.isAllowSocialSecurityNumber() || registrationSettings.isAllowPhoneNumber();
                // With no method allowed, the whole selector is hidden, the adapter stays empty
                // and verifyAccount sends only blank method fields.
                verificationSelect.setVisibility(showSpinner ? View.VISIBLE : View.GONE);

                // Setting the adapter makes the spinner select its first item, and onItemSelected
                // then shows the matching input layout.
                spVerificationMethod.setAdapter(verificationOptions);
                spVerificationMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Each layout is visible only when its label equals the selection, so at most
                    // one of the three is shown at a time.
                    public void onItemSelected(@NonNull AdapterView<?> parent, View view, int pos, long id) {
                        CharSequence selected = (CharSequence) parent.getItemAtPosition(pos);

                        layoutPrevStatement.setVisibility(getString(R.string.select_prev_statement).contentEquals(selected) ? View.VISIBLE : View.GONE);
                        layoutSSN.setVisibility(getString(R.string.select_ssn_last_four).contentEquals(selected) ? View.VISIBLE : View.GONE);
                        layoutPhoneNumber.setVisibility(getString(R.string.select_phone_number).contentEquals(selected) ? View.VISIBLE : View.GONE);
                    }

                    // We don't care when no spinner item is selected
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Make sure the spinner is enabled
                spVerificationMethod.setEnabled(true);
                // The watcher formats the phone number as it is typed. verifyAccount strips that
                // formatting with RawPhoneFormatter before sending.
                etPhoneNumber.getView().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                // Enable the continue button since all the required data has been received
                btnContinue.setEnabled(true);
            }
        } else {
            // On failure an error toast is shown, and Continue stays disabled with an empty
            // spinner.
            response.displayErrorAsToast(getContext());
        }
    }

    /**
     * The isAdded check drops responses that arrive after the fragment is detached, because both
     * handlers use getString, the context and views.
     */
    @Override
    public final void onTaskComplete(int id, @NonNull HttpResponse response) {
        if(isAdded()) {
            // Any other id is ignored.
            switch (id) {
                case TASK_GET_SETTINGS:
                    onGetSettings(response);
                    break;

                case TASK_VERIFY_ACCOUNT:
                    onVerifyAccount(response);
                    break;
            }
        }
    }
}
