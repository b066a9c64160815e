/*
 * Collects either a credit card or a bank (ACH) account, turns it into a token through the
 * consumer SDK, then sends that token with a reCAPTCHA token to the portal server and hands the
 * created payment method back to the caller. Control runs from the Create button through
 * validateCard, which checks the fields for the current mode and calls generateAccountForCard.
 * That call answers in onCCConsumerTokenResponse, which gets a reCAPTCHA token and starts a
 * SubmitFormTask, or in onCCConsumerTokenResponseError. The task's result lands in onTaskComplete.
 * The mode field, set from the intent's restriction or from the type spinner, decides which fields
 * each of these stages reads, and the failure paths hide the loader dialog that Create shows.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bolt.consumersdk.CCConsumer;
import com.bolt.consumersdk.CCConsumerTokenCallback;
import com.bolt.consumersdk.domain.CCConsumerAccount;
import com.bolt.consumersdk.domain.CCConsumerCardInfo;
import com.bolt.consumersdk.domain.CCConsumerError;
import com.bolt.consumersdk.views.CCConsumerCreditCardNumberEditText;
import com.bolt.consumersdk.views.CCConsumerCvvEditText;
import com.bolt.consumersdk.views.CCConsumerExpirationDateEditText;
import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.ReCaptchaUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.recaptcha.RecaptchaAction;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to create new payment methods.
 */
public class NewPaymentMethodActivity extends DefaultActivity implements CCConsumerTokenCallback,
        AsyncTaskListener<HttpResponse> {

    /**
     * Positions in the ACH type spinner; only CHECKING is compared against, so any other position
     * is treated as savings.
     */
    private static final int CHECKING = 0;
    private static final int SAVINGS = 1;

    /**
     * Kept to 23 characters, the longest log tag older Android versions accept.
     */
    private static final String TAG = "NewPaymentMethodActivit";
    /**
     * Request code handed to SubmitFormTask and returned to onTaskComplete, which does not branch
     * on it because this is the only task started here.
     */
    private static final int CREATE_PAYMENT_TOKEN_TASK = 1;

    /**
     * These values double as positions in the two-option payment type spinner, because
     * onItemSelected assigns the position straight to mode; card must stay at 0 and bank account
     * at 1.
     */
    public static final int MODE_CREDIT_CARD = 0;
    public static final int MODE_ACH = 1;

    /**
     * Stays on credit card unless the restriction handling in onCreate or the type spinner changes
     * it.
     */
    private int mode = MODE_CREDIT_CARD;

    private CCConsumerCreditCardNumberEditText cardField;
    private CCConsumerExpirationDateEditText expiryField;
    private CCConsumerCvvEditText cvvField;
    /**
     * Each mode has its own payee name field because each sits in its own layout section;
     * onCCConsumerTokenResponse and onTaskComplete pick one by mode.
     */
    private RequiredTextField payeeNameAch;
    private RequiredTextField payeeNameCC;
    private RequiredTextField zipField;
    private RequiredTextField routingNumberField;
    private RequiredTextField accountNumberField;
    private RequiredTextField accountNumberConfirmField;
    private Spinner spAchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_payment_method);

        cardField = findViewById(R.id.cc_card_number);
        expiryField = findViewById(R.id.cc_expiry);
        cvvField = findViewById(R.id.cc_cvv);
        payeeNameAch = RequiredTextField.from(this, R.id.et_payee_name_ach);
        payeeNameCC = RequiredTextField.from(this, R.id.et_payee_name_cc);
        zipField = RequiredTextField.from(this, R.id.et_zip);
        routingNumberField = RequiredTextField.from(this, R.id.et_bank_routing_number,
                R.string.error_invalid_routing);
        accountNumberField = RequiredTextField.from(this, R.id.et_bank_account_number,
                R.string.error_invalid_account);
        accountNumberConfirmField = RequiredTextField.from(this, R.id.et_bank_account_number_confirm);
        spAchType = findViewById(R.id.sp_ach_type);

        // The caller passes the payment host, the restriction as a PaymentRestriction constant
        // name, and whether cards are allowed.
        String paymentHost = getIntent().getStringExtra("paymentProviderHost");
        String restrictionStr = getIntent().getStringExtra("paymentRestriction");
        // A missing extra counts as cards allowed.
        boolean creditCardAllowed = getIntent().getBooleanExtra("creditCardAllowed", true);

        // Points the shared SDK instance at this host before any tokenizing, so both the
        // validateCard call and the card-type lookup below go there.
        CCConsumer.getInstance().getApi().setEndPoint(paymentHost + "/cardsecure/cs");

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // requireNonNull throws if setting the toolbar produced no action bar.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(view -> finish());

        Button createButton = findViewById(R.id.btn_create);
        createButton.setOnClickListener(
                view -> {
                    // The loader is shown before validating because each validation failure goes
                    // through onCCConsumerTokenResponseError, which hides it again.
                    showLoaderDialog(R.string.info_creating_payment_method);
                    validateCard();
                });

        Spinner spType = findViewById(R.id.tv_payment_type);
        if (restrictionStr != null) {
            // valueOf throws IllegalArgumentException for a name that is not a PaymentRestriction
            // constant.
            PaymentRestriction restriction = PaymentRestriction.valueOf(restrictionStr);
            // Bank account only: either the restriction rules out cards, or there is no
            // restriction but the caller has disallowed cards.
            if (restriction == PaymentRestriction.CASH_AND_BANK_ACCOUNT_NO_CARD
                    || (restriction == PaymentRestriction.NONE && !creditCardAllowed)) {
                // we only have the option of choosing they want to do ACH
                mode = MODE_ACH;
                findViewById(R.id.credit_card).setVisibility(View.GONE);
                findViewById(R.id.bank_acount).setVisibility(View.VISIBLE);
                // A one-entry adapter, so the spinner listener below is never installed and mode
                // stays ACH.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.payment_type_ach_only, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spType.setAdapter(adapter);
            } else if (restriction == PaymentRestriction.CASH_AND_CARD_NO_CHECKS) {
                // They can only choose to do CC through us
                if (!creditCardAllowed) {
                    Log.w(TAG, "No valid payment methods");
                    Toast.makeText(this, R.string.error_cash_only_payment_method, Toast.LENGTH_LONG)
                            .show();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                mode = MODE_CREDIT_CARD;
                findViewById(R.id.credit_card).setVisibility(View.VISIBLE);
                findViewById(R.id.bank_acount).setVisibility(View.GONE);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.payment_type_card_only, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spType.setAdapter(adapter);
            } else if (restriction == PaymentRestriction.CASH_ONLY) {
                // They really shouldn't be able to get here
                Log.wtf(TAG, "Payment Restriction Is Cash Only");
                Toast.makeText(this, R.string.error_cash_only_payment_method, Toast.LENGTH_LONG)
                        .show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        // Only multi-option adapters get a listener; the single-option adapters set above leave
        // mode as chosen there.
        if (spType.getAdapter().getCount() > 1) {
            // If there's more than one option, allow them to select which one
            spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Works only because MODE_CREDIT_CARD is 0 and MODE_ACH is 1; selecting
                    // position 1 switches both mode and the visible section to bank account.
                    mode = position;
                    switch (position) {
                        case 0:
                            findViewById(R.id.credit_card).setVisibility(View.VISIBLE);
                            findViewById(R.id.bank_acount).setVisibility(View.GONE);
                            break;
                        case 1:
                            findViewById(R.id.credit_card).setVisibility(View.GONE);
                            findViewById(R.id.bank_acount).setVisibility(View.VISIBLE);
                            break;
                        default:
                            // Should never happen. No action necessary
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // If there's nothing selected, leave the credit card options showing
                }
            });
        }

        final ImageView creditCardImage = findViewById(R.id.card_image);
        // When the card number loses focus, it is tokenized in the background only to learn the
        // card type and show its brand image. Errors are just logged and do not block Create.
        cardField.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
                cardField.setCardNumberOnCardInfo(cardInfo);
                CCConsumer.getInstance()
                        .getApi()
                        .generateAccountForCard(
                                cardInfo,
                                new CCConsumerTokenCallback() {
                                    @Override
                                    public void onCCConsumerTokenResponseError(CCConsumerError e) {
                                        Log.w(
                                                TAG,
                                                "CCConsumerError " + e.getResponseCode() + ": " + e.getResponseMessage());
                                    }

                                    @Override
                                    public void onCCConsumerTokenResponse(CCConsumerAccount ccConsumerAccount) {
                                        Log.d(TAG, ccConsumerAccount.getAccountType().toString());
                                        // FIXME: Troubleshoot that this works as expected
                                        creditCardImage.setImageResource(
                                                PaymentType.fromName(ccConsumerAccount.getAccountType().toString())
                                                        .getImageResourceId());
                                    }
                                });
            }
        });
    }

    /**
     * Shared by the SDK and by validateCard, which builds a CCConsumerError carrying its own
     * message so local checks and SDK errors end in the same dialog.
     */
    @Override
    public void onCCConsumerTokenResponseError(CCConsumerError e) {
        hideLoaderDialog();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.error_creating_payment_method);
        builder.setMessage(e.getResponseMessage());
        builder.setPositiveButton(R.string.action_ok, null);
        builder.create().show();
        Log.w(TAG, e.getResponseMessage());
    }

    /**
     * Runs after generateAccountForCard succeeds. It reads the payee name and, for cards, the zip
     * now, then asks for a reCAPTCHA token; the PUT is sent only from the reCAPTCHA success
     * listener. The form route and data differ by mode.
     */
    @Override
    public void onCCConsumerTokenResponse(final CCConsumerAccount ccConsumerAccount) {
        // The required fields are read here, where a blank one (RequiredTextField throws) ends in
        // the catch; the reCAPTCHA listeners run later.
        try {
            final String token = ccConsumerAccount.getToken();
            final String payeeName = (mode == MODE_ACH ? payeeNameAch : payeeNameCC).getText();
            // The zip is read only in card mode; ACH leaves it null and never puts it in its form
            // data.
            final String zip = mode == MODE_CREDIT_CARD ? zipField.getText() : null;
            // Depending on our mode, run their submit credit card or bank account task
            if (mode == MODE_CREDIT_CARD) {
                // getClient yields a future: thenAccept runs once the client exists, and
                // exceptionally below handles a client that could not be built.
                ReCaptchaUtil.getInstance()
                        .getClient()
                        .thenAccept(
                                client ->
                                        client
                                                .executeTask(RecaptchaAction.custom("androidCreateCreditCard"))
                                                .addOnSuccessListener(
                                                        this,
                                                        reCaptchaToken -> {
                                                            // Get expiration
                                                            CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
                                                            cvvField.setCvvCodeOnCardInfo(cardInfo);
                                                            expiryField.setExpirationDateOnCardInfo(cardInfo);

                                                            // Form data for the card route: token, card type
                                                            // from the SDK account, expiry, CVV, payee, zip and
                                                            // the reCAPTCHA token with its type.
                                                            Map<String, String> data = new HashMap<>(7);
                                                            data.put("token", Objects.requireNonNull(token));
                                                            data.put("visible", "true");
                                                            data.put("source", ccConsumerAccount.getAccountType().toString());
                                                            data.put("expirationDate", cardInfo.getExpirationDateWithoutSeparator());
                                                            data.put("cardVerificationValue", cardInfo.getCvv());
                                                            data.put("payeeName", payeeName);
                                                            data.put("zip", zip);
                                                            data.put("reCaptcha", reCaptchaToken);
                                                            data.put("reCaptchaType", "ANDROID");
                                                            // PUT to the card route for the current user's id,
                                                            // URL-encoded; the response comes back to
                                                            // onTaskComplete.
                                                            new SubmitFormTask(HttpRequestMethod.PUT,
                                                                    getString(R.string.route_new_credit_card,
                                                                            User.getInstance().getId()))
                                                                    .asType(FormType.URL_ENCODED)
                                                                    .formData(data)
                                                                    .listener(CREATE_PAYMENT_TOKEN_TASK, this)
                                                                    .execute();
                                                        })
                                                .addOnFailureListener(
                                                        error -> {
                                                            hideLoaderDialog();
                                                            Log.e(TAG, "Failed to generate ReCAPTCHA", error);
                                                            Toast.makeText(this, R.string.error_recaptcha, Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }))
                        .exceptionally(this::onReCaptchaClientFailed);
            } else if (mode == MODE_ACH) {
                ReCaptchaUtil.getInstance()
                        .getClient()
                        .thenAccept(
                                client ->
                                        client
                                                .executeTask(RecaptchaAction.custom("androidCreateBankAccount"))
                                                .addOnSuccessListener(
                                                        this,
                                                        reCaptchaToken -> {
                                                            // Position 0 (CHECKING) sends ECHK; any other
                                                            // position sends ESAV.
                                                            int pos = spAchType.getSelectedItemPosition();
                                                            PaymentType type =
                                                                    pos == CHECKING
                                                                            ? PaymentType.ECHK
                                                                            : PaymentType.ESAV;

                                                            // Bank accounts send no expiry, CVV or zip; the
                                                            // source is the PaymentType name chosen from the ACH
                                                            // spinner.
                                                            Map<String, String> data = new HashMap<>(4);
                                                            data.put("token", Objects.requireNonNull(token));
                                                            data.put("visible", "true");
                                                            data.put("source", type.name());
                                                            data.put("payeeName", payeeName);
                                                            data.put("reCaptcha", reCaptchaToken);
                                                            data.put("reCaptchaType", "ANDROID");
                                                            // PUT to the bank account route for the current
                                                            // user's id; the response is handled by
                                                            // onTaskComplete, like the card submission.
                                                            new SubmitFormTask(HttpRequestMethod.PUT,
                                                                    getString(R.string.route_new_bank_account,
                                                                            User.getInstance().getId()))
                                                                    .asType(FormType.URL_ENCODED)
                                                                    .formData(data)
                                                                    .listener(CREATE_PAYMENT_TOKEN_TASK, this)
                                                                    .execute();
                                                        })
                                                .addOnFailureListener(
                                                        error -> {
                                                            hideLoaderDialog();
                                                            Log.e(TAG, "Failed to generate ReCAPTCHA", error);
                                                            Toast.makeText(this, R.string.error_recaptcha, Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }))
                        .exceptionally(this::onReCaptchaClientFailed);
            }
        } catch (NullPointerException ex) {
            // The token was null or a required field blank, we missed a part
            hideLoaderDialog();
            Log.d(TAG, "Required text was missing");
        }
    }

    /** A reCAPTCHA client that could not be built ends the same way as a failed token. */
    private Void onReCaptchaClientFailed(Throwable error) {
        hideLoaderDialog();
        Log.e(TAG, "Failed to generate ReCAPTCHA", error);
        Toast.makeText(this, R.string.error_recaptcha, Toast.LENGTH_SHORT).show();
        return null;
    }

    @Override
    public void onTaskComplete(int requestCode, HttpResponse response) {
        hideLoaderDialog();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.error_creating_payment_method);
        builder.setPositiveButton(getString(R.string.action_ok), null);

        int response_code = response.getResponseStatus().getCode();
        if (response_code == HttpURLConnection.HTTP_CREATED || response_code == HttpURLConnection.HTTP_OK) {
            Toast.makeText(this, R.string.toast_payment_method_created, Toast.LENGTH_SHORT).show();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("createdToken", response.optBodyAsJsonObject().toString());
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (response_code == HttpURLConnection.HTTP_SEE_OTHER
                || response_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            hideLoaderDialog();
            openLoginDialog();
            hideMenuLoader();
        } else {
            try {
                JSONArray errors = response.getErrorsAsJsonArray();
                // Field errors mark their field and request focus, so with several errors the last
                // one handled keeps focus. Each error with an unrecognized source shows its own
                // dialog from the shared builder.
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    // A missing "source" or "message" throws JSONException and jumps to the catch;
                    // errors already applied to fields stay marked.
                    switch (error.getString("source")) {
                        case "expirationDate":
                            expiryField.setError(error.getString("message"));
                            expiryField.requestFocus();
                            break;
                        case "cardVerificationValue":
                            cvvField.setError(error.getString("message"));
                            cvvField.requestFocus();
                            break;
                        case "payeeName":
                            if (mode == MODE_ACH) {
                                payeeNameAch.getView().setError(error.getString("message"));
                                payeeNameAch.getView().requestFocus();
                            } else {
                                payeeNameCC.getView().setError(error.getString("message"));
                                payeeNameCC.getView().requestFocus();
                            }
                            break;
                        case "zip":
                            zipField.getView().setError(error.getString("message"));
                            zipField.getView().requestFocus();
                            break;
                        default:
                            // The builder's title and OK button set above are reused, so every
                            // dialog shown here carries them.
                            builder.setMessage(error.getString("message"));
                            builder.create().show();
                    }
                }
            } catch (JSONException e) {
                // A fatal error
                builder.setMessage(response.getErrorText());
                builder.create().show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels with no result data, so the caller gets no token.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up cancels the same way as Back.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // Every menu item is reported as handled, including ones that are not Up.
        return true;
    }

    /** Performs basic validation of the credit card fields. */
    private void validateCard() {
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();

        // Check repeating card info fields
        if (mode == MODE_CREDIT_CARD) {
            // Each failed check marks the field, moves focus to it and ends through
            // onCCConsumerTokenResponseError, which hides the loader and shows the message.
            if (!expiryField.isExpirationDateValid()) {
                expiryField.setError(getString(R.string.error_invalid_expiration));
                expiryField.requestFocus();
                CCConsumerError e = new CCConsumerError();
                e.setResponseMessage(getString(R.string.error_invalid_expiration));
                onCCConsumerTokenResponseError(e);
                return;
            }
            if (!cvvField.isCvvCodeValid()) {
                cvvField.setError(getString(R.string.error_invalid_cvv));
                cvvField.requestFocus();
                CCConsumerError e = new CCConsumerError();
                e.setResponseMessage(getString(R.string.error_invalid_cvv));
                onCCConsumerTokenResponseError(e);
                return;
            }

            // Validate the credit card
            if (cardField.isCardNumberValid()) {
                // Only a valid number fills cardInfo; expiry and CVV were already checked above.
                cardField.setCardNumberOnCardInfo(cardInfo);
                expiryField.setExpirationDateOnCardInfo(cardInfo);
                cvvField.setCvvCodeOnCardInfo(cardInfo);
            } else {
                // Tell them they're invalid
                cardField.setError(getString(R.string.error_invalid_card));
                cardField.requestFocus();
                CCConsumerError e = new CCConsumerError();
                e.setResponseMessage(getString(R.string.error_invalid_card));
                onCCConsumerTokenResponseError(e);
                return;
            }
        }

        // Check repeating bank account info fields
        if (mode == MODE_ACH) {
            try {
                String routingNumber = routingNumberField.getText();
                String accountNumber = accountNumberField.getText();
                String reAccountNumber = accountNumberConfirmField.getText();
                // The account number must be typed twice alike; a mismatch marks the confirm
                // field.
                if (!accountNumber.equals(reAccountNumber)) {
                    accountNumberConfirmField.getView().setError(getString(R.string.error_bank_accounts_must_match));
                    accountNumberConfirmField.getView().requestFocus();
                    CCConsumerError error = new CCConsumerError();
                    error.setResponseMessage(getString(R.string.error_bank_accounts_must_match));
                    onCCConsumerTokenResponseError(error);
                    return;
                }
                cardInfo.setCardNumber(
                        routingNumber + "/" + accountNumber);
            } catch (NullPointerException ex) {
                // A blank required bank field ends here with a generic missing-field message.
                CCConsumerError e = new CCConsumerError();
                e.setResponseMessage(getString(R.string.error_missing_required_field));
                onCCConsumerTokenResponseError(e);
                return;
            }
        }

        // Generate a token
        CCConsumer.getInstance().getApi().generateAccountForCard(cardInfo, this);
    }
}
