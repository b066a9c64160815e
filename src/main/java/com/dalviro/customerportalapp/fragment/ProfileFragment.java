/*
 * Shows and edits the signed-in user's profile: name, email, cell phone, and the SMS and email
 * notification flags. It also links to the account, password, deactivation and optional paperless
 * billing screens. onCreateView binds the views and starts a GET through getData. onTaskComplete
 * routes each response by task id, and the GET goes to onGetProfile, which fills the views through
 * setProfileInformation. The state bundle holds the last values the server confirmed, and each
 * save button shows only while its field differs from them. Each update method puts the submitted
 * value in stateChanges and sends a form request; on success, onTaskComplete copies that value
 * into state.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.AddAccountActivity;
import com.dalviro.customerportalapp.activity.BillingPreferencesActivity;
import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.activity.DeactivateProfileActivity;
import com.dalviro.customerportalapp.activity.ManageAccountsActivity;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.UserProfile;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.TextAdapter;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends DefaultFragment {
    private static final String TAG = "ProfileFragment";

    /**
     * Each request is started with one of these ids, and onTaskComplete uses the id to tell which
     * request finished, so each value must stay distinct.
     */
    private static final int TASK_GET_PROFILE = 1;
    private static final int TASK_SET_PHONE = 2;
    private static final int TASK_SET_EMAIL = 3;
    private static final int TASK_SET_NAME = 4;
    private static final int TASK_SET_NOTIFICATIONS = 5;

    private EditText etName, etEmail, etCellPhone;
    private TextView tvDateCreated;
    private SwitchCompat allowSmsSwitch, allowEmailSwitch;
    private ImageButton btnSaveEmail, btnSaveName, btnSavePhone, btnSaveNotifications;
    /**
     * Holds the values the server last confirmed, under keys such as "email", "name", "phoneCell",
     * "allowSms" and "allowEmail". The text watchers, the switch listener and the update methods
     * all compare user input against it.
     */
    private Bundle state;
    /**
     * Holds the values of requests still in flight, kept apart from state. A failed request
     * therefore leaves state unchanged, and the save-button comparisons keep using the confirmed
     * value.
     */
    private Bundle stateChanges;
    // store card references for staggered animation
    private CardView cardPersonalInfo, cardAccountDetails, cardContactInfo, cardNotificationInfo, cardAccountManagement,
            cardDeactivateProfile;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        setTitle(R.string.title_profile);
        etName = v.findViewById(R.id.tv_name);
        etEmail = v.findViewById(R.id.tv_twitter);
        etCellPhone = v.findViewById(R.id.tv_cell_phone);
        tvDateCreated = v.findViewById(R.id.tv_date_created);
        allowSmsSwitch = v.findViewById(R.id.switch_sms);
        allowEmailSwitch = v.findViewById(R.id.switch_email);
        btnSaveEmail = v.findViewById(R.id.btn_save_email);
        btnSaveName = v.findViewById(R.id.btn_save_name);
        btnSavePhone = v.findViewById(R.id.btn_save_phone);
        btnSaveNotifications = v.findViewById(R.id.btn_save_notifications);
        cardPersonalInfo = v.findViewById(R.id.card_personal_info);
        cardAccountDetails = v.findViewById(R.id.card_account_details);
        cardContactInfo = v.findViewById(R.id.card_contact_info);
        cardNotificationInfo = v.findViewById(R.id.card_notification_info);
        cardAccountManagement = v.findViewById(R.id.card_account_management);
        cardDeactivateProfile = v.findViewById(R.id.card_deactivate_profile);
        // save prior states in bundle
        state = new Bundle();
        stateChanges = new Bundle();
        Button changePassButton = v.findViewById(R.id.btn_password);
        // click listener for change password button
        changePassButton.setOnClickListener(view -> startActivity(new Intent(getContext(), ChangePasswordActivity.class)));
        Button deactivateButton = v.findViewById(R.id.btn_deactivate_profile);
        // click listener for deactivate button
        deactivateButton.setOnClickListener(view -> startActivity(new Intent(getContext(), DeactivateProfileActivity.class)));
        Button addAccount = v.findViewById(R.id.btn_add_account);
        // click listener for add account button
        addAccount.setOnClickListener(view -> startActivity(new Intent(getContext(), AddAccountActivity.class)));
        Button viewAccount = v.findViewById(R.id.btn_view_accounts);
        // click listener for view accounts button
        viewAccount.setOnClickListener(view -> startActivity(new Intent(getContext(), ManageAccountsActivity.class)));
        // click listeners for save buttons
        btnSaveNotifications.setOnClickListener(view -> {
            // Each save handler runs its update and then shrinks the button, so the button hides
            // whether or not validation passed or a request was sent. The field's watcher shows it
            // again on the next edit that differs from state.
            ViewAnimator hider = new HideAnimator(getContext(), R.anim.view_shrink);
            updateNotifications();
            hider.animateView(btnSaveNotifications);
        });
        btnSaveEmail.setOnClickListener(view -> {
            ViewAnimator hider = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updateEmail();
            hider.animateView(btnSaveEmail);
        });
        btnSaveName.setOnClickListener(view -> {
            ViewAnimator hider = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updateName();
            hider.animateView(btnSaveName);
        });
        btnSavePhone.setOnClickListener(view -> {
            ViewAnimator hider = new HideAnimator(getContext(), R.anim.view_shrink);
            hideKeyboard();
            updatePhoneNumbers();
            hider.animateView(btnSavePhone);
        });
        // This watcher reformats the number as it is typed, so the displayed text can contain
        // formatting characters. Comparisons and submissions therefore pass the text through
        // RawPhoneFormatter first.
        etCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // show paperless billing when it is enabled and at least one account is not prepay
        if(getContext() != null) {
            SharedPreferences preferences = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
            List<AccountDetail> accountDetails = User.getInstance().getAuthorizedUserAccountList();
            // One account that is neither prepay nor external prepay makes the user eligible, and
            // the loop stops there. An empty account list leaves eligible false, so the card stays
            // hidden.
            boolean eligible = false;
            for (AccountDetail accountDetail:
                    accountDetails) {
                if(!accountDetail.isExternalPrepay() && !accountDetail.isPrepay()){
                    eligible = true;
                    break;
                }
            }
            // The flag comes from the private "config" preferences and defaults to false when
            // absent, so the card needs both the flag and an eligible account.
            if(preferences.getBoolean("paperlessBillingEnabled", false) && eligible){
                v.findViewById(R.id.card_paperless_billing).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn_manage_paperless).setOnClickListener(view -> {
                    Intent intent = new Intent(getContext(), BillingPreferencesActivity.class);
                    // The billing activity receives its layout and theme as resource ids in intent
                    // extras.
                    intent.putExtra("layout", R.layout.activity_billing_preference_review_2);
                    intent.putExtra("theme", R.style.AppTheme_DialogWhenLarge_NoActionBar);
                    startActivity(intent);
                });
            }
        }

        // The loader is hidden in onTaskComplete when the GET response arrives.
        showMenuLoader();
        getData();

        return v;
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the state bundle is written, so the saved instance state holds server-confirmed
        // values, not unsaved edits or pending stateChanges.
        outState.putAll(state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called from onGetProfile after a 200 response; phoneCell may be null when the server had no
     * number. Values go into state first because every watcher attached below reads state on each
     * change.
     */
    private void setProfileInformation(String email, String dateCreated, String phoneCell, String fullName,
                                       boolean allowPhone, boolean allowEmail) {

        // save prior states in bundle
        state.putString("email", email);
        state.putString("name", fullName);
        state.putString("createDate", dateCreated);
        state.putString("phoneCell", phoneCell);
        state.putString("name", fullName);
        state.putBoolean("allowSms", allowPhone);
        state.putBoolean("allowEmail", allowEmail);

        // The fields are filled before their watchers are attached below, so filling them does not
        // trigger any show or hide animation.
        etName.setText(fullName);

        etCellPhone.setText(phoneCell);

        etEmail.setText(email);

        tvDateCreated.setText(dateCreated);

        allowSmsSwitch.setChecked(allowPhone);
        allowEmailSwitch.setChecked(allowEmail);

        // hide the save buttons
        btnSaveEmail.setVisibility(View.GONE);
        btnSaveName.setVisibility(View.GONE);
        btnSavePhone.setVisibility(View.GONE);
        btnSaveNotifications.setVisibility(View.GONE);

        // initialize animators
        ViewAnimator showAnimator = new ShowAnimator(getContext(), R.anim.view_grow);
        ViewAnimator hideAnimator = new HideAnimator(getContext(), R.anim.view_shrink);

        // show save button when email is changed
        etEmail.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing the original email back hides the button again. Any other text, including
                // an empty field, shows it.
                if (s.toString().equals(state.getString("email"))) hideAnimator.animateView(btnSaveEmail);
                else showAnimator.animateView(btnSaveEmail);
            }
        });

        // show save button when phone number is changed
        etCellPhone.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // The displayed, formatted number is converted with RawPhoneFormatter before the
                // comparison. It is therefore checked in the same form that updatePhoneNumbers
                // stores and sends. When state holds null because no number was stored, any text
                // shows the button.
                if (new RawPhoneFormatter().format(s.toString()).equals(state.getString("phoneCell")))
                    hideAnimator.animateView(btnSavePhone);
                else showAnimator.animateView(btnSavePhone);
            }
        });

        // show save button when name is changed
        etName.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(state.getString("name"))) hideAnimator.animateView(btnSaveName);
                else showAnimator.animateView(btnSaveName);
            }
        });

        // show save button when notifications are changed
        View.OnClickListener switchListener = view -> {
            if (state.getBoolean("allowSms") == allowSmsSwitch.isChecked() &&
                    state.getBoolean("allowEmail") == allowEmailSwitch.isChecked())
                hideAnimator.animateView(btnSaveNotifications);
            else
                showAnimator.animateView(btnSaveNotifications);
        };
        allowSmsSwitch.setOnClickListener(switchListener);
        allowEmailSwitch.setOnClickListener(switchListener);

        // animate the cards
        new ShowAnimator(getContext(), R.anim.item_animation_fall_down)
                .animateMany(150,
                        cardPersonalInfo, cardAccountDetails, cardContactInfo,
                        cardNotificationInfo, cardAccountManagement, cardDeactivateProfile);
        cardAccountDetails.setVisibility(View.VISIBLE);
        cardPersonalInfo.setVisibility(View.VISIBLE);
        cardContactInfo.setVisibility(View.VISIBLE);
        cardNotificationInfo.setVisibility(View.VISIBLE);
        cardAccountManagement.setVisibility(View.VISIBLE);
        cardDeactivateProfile.setVisibility(View.VISIBLE);
    }

    /**
     * Both flags are sent together even when only one changed, and no request is made when neither
     * differs from state. For example, with state SMS true and email false, turning SMS off sends
     * allowSms "false" and allowEmail "false".
     */
    private void updateNotifications() {

        boolean emailOld = state.getBoolean("allowEmail");
        boolean smsOld = state.getBoolean("allowSms");
        boolean smsNew = allowSmsSwitch.isChecked();
        boolean emailNew = allowEmailSwitch.isChecked();

        // notifications have not changed
        if (smsNew == smsOld && emailNew == emailOld) return;

        // store form data
        Map<String, String> formData = new HashMap<>(1);
        formData.put("allowSms", String.valueOf(smsNew));
        formData.put("allowEmail", String.valueOf(emailNew));

        // store update preferences for stale comparison
        stateChanges.putBoolean("allowSms", smsNew);
        stateChanges.putBoolean("allowEmail", emailNew);

        showMenuLoader();
        new SubmitFormTask(HttpRequestMethod.PATCH, getString(R.string.route_update_user_preferences,
                User.getInstance().getId())).asType(FormType.URL_ENCODED)
                .formData(formData).listener(TASK_SET_NOTIFICATIONS, this)
                .execute();
    }

    private void updateEmail() {
        // The dialog below needs a context. checkEmail sets its own error on the field before the
        // method returns.
        if (getContext() == null) return;

        if (!checkEmail(etEmail)) return;

        String email = etEmail.getText().toString();

        // set up the dialog
        String emailOld = state.getString("email");
        // An unchanged email does nothing. A changed one is sent only after the user confirms the
        // warning dialog. Cancelling puts the stored email back into the field, which makes the
        // watcher hide the save button.
        if (!email.equals(emailOld)) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getContext());
            dialog.setTitle(R.string.title_update_email);
            dialog.setMessage(getString(R.string.info_email_change_warning, email));
            dialog.setNegativeButton(R.string.action_cancel, (dialogInterface, id) -> etEmail.setText(state.getString("email")));
            dialog.setPositiveButton(R.string.action_update_email, (dialogInterface, id) -> {
                // store form data
                Map<String, String> formData = new HashMap<>(1);
                formData.put("updatedEmail", email);

                // store update for stale comparison
                stateChanges.putString("email", email);

                // submit form data
                showMenuLoader();
                new SubmitFormTask(HttpRequestMethod.PATCH, getString(R.string.route_profile_email,
                        User.getInstance().getId())).asType(FormType.URL_ENCODED)
                        .formData(formData).listener(TASK_SET_EMAIL, this)
                        .execute();
            });
            dialog.create().show();
        }
    }

    /**
     * Any text that differs from state is sent, including an empty string, with no validation.
     * Unlike the other updates this uses POST. The User singleton gets the new name before the
     * request completes, and onTaskComplete sets it again on success.
     */
    private void updateName() {
        String newValue = etName.getText().toString();
        String oldValue = state.getString("name");

        // check if the name is changed
        if (newValue.equals(oldValue)) return;

        Map<String, String> formData = new HashMap<>(1);
        formData.put("updatedProfileName", newValue);

        // store update for stale comparison
        stateChanges.putString("name", newValue);
        // change the name in the user singleton
        User.getInstance().setName(newValue);

        showMenuLoader();
        new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_update_profile_name,
                User.getInstance().getId())).asType(FormType.URL_ENCODED)
                .formData(formData).listener(TASK_SET_NAME, this)
                .execute();
    }

    private void updatePhoneNumbers() {
        // Validation runs on the displayed text, but the RawPhoneFormatter output is what gets
        // compared with state and sent as "updatedMobilePhone".
        if (!checkPhoneNumber(etCellPhone)) return;

        String phoneCell = new RawPhoneFormatter().format(etCellPhone.getText().toString());
        String oldPhoneCell = state.getString("phoneCell");

        // check if the phone numbers are changed
        if (phoneCell.equals(oldPhoneCell)) return;

        // store phone numbers into hash map for parsing
        Map<String, String> formData = new HashMap<>(1);
        formData.put("updatedMobilePhone", phoneCell);

        // store update for stale comparison
        stateChanges.putString("phoneCell", phoneCell);

        showMenuLoader();
        new SubmitFormTask(HttpRequestMethod.PATCH, getString(R.string.route_profile_phone,
                User.getInstance().getId())).asType(FormType.URL_ENCODED)
                .formData(formData).listener(TASK_SET_PHONE, this)
                .execute();
    }

    /**
     * Returns true only when EmailValidator accepts the field's text; otherwise it sets an error
     * on the field and focuses it. A NullPointerException raised while reading or validating is
     * swallowed, and the method returns false without setting any error.
     */
    private boolean checkEmail(EditText editText) {
        try {
            RequiredTextField textField = new RequiredTextField(editText);
            String email = textField.getText();
            EmailValidator emailValidator = new EmailValidator();

            if (emailValidator.isValid(email)) return true;
            editText.setError(getString(R.string.error_invalid_email));
            editText.requestFocus();
        } catch (NullPointerException ignored) {
        }
        return false;
    }

    /**
     * Returns true only for a number that is valid with an area code. A NullPointerException
     * raised while reading or validating is swallowed, and the method returns false with no error
     * shown.
     */
    private boolean checkPhoneNumber(EditText editText) {
        try {
            RequiredTextField textField = new RequiredTextField(editText);
            String phoneNumber = textField.getText();
            // The number is first checked with an area code. If it is valid only without one, the
            // error asks for an area code instead of a generic invalid-number message.
            PhoneValidator phoneValidator = new PhoneValidator(PhoneValidator.WITH_AREA_CODE);
            PhoneValidator localPhoneValidator = new PhoneValidator(PhoneValidator.WITHOUT_AREA_CODE);
            if (phoneValidator.isValid(phoneNumber)) return true;
            else if (localPhoneValidator.isValid(phoneNumber)) {
                editText.setError(getString(R.string.error_no_area_code));
                editText.requestFocus();
                return false;
            }

            editText.setError(getString(R.string.error_invalid_phone_number));
            editText.requestFocus();
        } catch (NullPointerException ignored) {
        }
        return false;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse result) {

        // Responses that arrive after the fragment is detached are dropped, because the handlers
        // below need its context and views.
        if (!isAdded()) return;

        hideMenuLoader();

        // The profile GET has its own status handling in onGetProfile; every other id belongs to
        // an update.
        if (taskId == TASK_GET_PROFILE) {
            onGetProfile(result);
            return;
        }

        // handle success state
        if (result.getResponseStatus().isOK()) {
            Toast.makeText(getContext(), R.string.toast_update_success, Toast.LENGTH_SHORT).show();
            // update the state bundle after form submissions
            switch (taskId) {
                case TASK_SET_PHONE:
                    state.putString("phoneCell", stateChanges.getString("phoneCell"));
                    break;
                case TASK_SET_EMAIL:
                    state.putString("email", stateChanges.getString("email"));
                    User.getInstance().setEmail(state.getString("email"));
                    break;
                case TASK_SET_NAME:
                    state.putString("name", stateChanges.getString("name"));
                    User.getInstance().setName(state.getString("name"));
                    // change the nav drawer name as well
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        ((TextView) activity.findViewById(R.id.tv_nav_username)).setText(User.getInstance().getName());
                    break;
                case TASK_SET_NOTIFICATIONS:
                    state.putBoolean("allowSms", stateChanges.getBoolean("allowSms"));
                    state.putBoolean("allowEmail", stateChanges.getBoolean("allowEmail"));
                    state.putBoolean("allowPaperlessBilling", stateChanges.getBoolean("allowPaperlessBilling"));
                    break;
            }
            return;
        }

        // response was redirected or unauthorized
        if (result.getResponseStatus().isRedirect() || result.getResponseStatus().getCode() == 401) {
            openLoginDialog();
            return;
        }

        if (getContext() == null) return;

        // display errors for the failed update
        switch (taskId) {
            // Failed field updates show their errors in a dialog, while failed notification
            // updates show a toast.
            case TASK_SET_PHONE:
            case TASK_SET_EMAIL:
            case TASK_SET_NAME:
                result.displayErrorsAsDialog(getContext(), R.string.error_updating_profile);
                break;
            case TASK_SET_NOTIFICATIONS:
                result.displayErrorAsToast(getContext());
                break;
        }
    }

    @Override
    protected final void getData() {
        // The response comes back to onTaskComplete under TASK_GET_PROFILE.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_profile_settings, User.getInstance().getId()))
                .listener(TASK_GET_PROFILE, this)
                .execute();
    }

    private void onGetProfile(HttpResponse result) {
        // A 200 parses the body into a UserProfile and fills the views. A 303 or 401 opens the
        // login dialog. Any other code shows a toast and the retry option and leaves the views
        // unfilled.
        switch (result.getResponseStatus().getCode()) {
            case 200:
                UserProfile userProfile = JSONUtil.toModel(UserProfile.class, result.optBodyAsJsonObject());
                // populate the profile views
                setProfileInformation(userProfile.getEmail(), userProfile.getCreateDate(),
                        TextUtil.isEmpty(userProfile.getPhoneCell()) ? null : userProfile.getPhoneCell(),
                        userProfile.getFullName(), userProfile.isAllowSms(), userProfile.isAllowEmail());
                break;
            case 303:
            case 401:
                openLoginDialog();
                break;
            default:
                result.displayErrorAsToast(getContext());
                showRetry();
        }
    }
}
