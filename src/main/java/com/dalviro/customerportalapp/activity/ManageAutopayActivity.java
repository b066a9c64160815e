/*
 * Loads, shows and changes the signed-in account's autopay enrollment. onCreate binds the views,
 * wires the save button and the payment-picker launcher, then calls getData. Every HTTP result
 * arrives in onTaskComplete, which routes it by task id. The enrollment GET fills autopayState,
 * which the switch setup, the picker launch and the save handler all read, and it may start a
 * second GET for the stored payment method. The picker's result can replace the account's method
 * list and the selected method. Save POSTs the form and closes the screen on success.
 */
package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.fragment.TermsCheckFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.FeeType;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class ManageAutopayActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    private static final String TAG = ManageAutopayActivity.class.getSimpleName();
    /**
     * Task ids that onTaskComplete switches on to pick a response handler, so the three values
     * must stay distinct.
     */
    private static final int TASK_GET_AUTOPAY = 1;
    private static final int TASK_PAYMENT_DETAILS = 2;
    private static final int TASK_UPDATE_AUTOPAY = 3;
    private Button btnSelectPaymentMethod;
    private SwitchCompat switchAutopay;
    private TermsCheckFragment termsCheckFragment;
    private PaymentMethodContainer fragPaymentMethodContainer;
    /**
     * Set only by insertPaymentMethod. While it is null, save sends null method and days fields
     * and refuses to activate.
     */
    private PaymentMethod selectedPaymentMethod;
    /**
     * Null from onCreate until the enrollment GET parses. launchSelectPaymentMethodIntent checks
     * for null, and the picker callback and save handler read it.
     */
    private AutopayEnrollmentViewModel autopayState;
    /**
     * registerForActivityResult must run before the activity is started, so this is assigned in
     * onCreate and not on first click.
     */
    private ActivityResultLauncher<Intent> paymentSelectLauncher;
    private TextView tvPaymentMethod;
    private TextView tvAutopaySource;
    private TextView tvAutopayStatus;
    private TextView tvAutopayInfo;
    private TextView tvAutopayWarning;
    private TextView tvPaymentWithdrawalDate;
    private Spinner spAutopayDaysBeforeDueDate;
    private FrameLayout flSelectedPayment;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_autopay);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);

        // Payments default to enabled when the flag is absent.
        if (!sp.getBoolean("sitePaymentsEnabled", true)) {
            // Returning right after finish skips binding views and sending any request for a site
            // without payments.
            Log.wtf(TAG, "Payments are not enabled");
            finish();
            return;
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        // Throws if the toolbar could not be installed as the action bar, because the up arrow
        // below depends on it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        this.btnSelectPaymentMethod = findViewById(R.id.btn_select_payment_method);
        this.switchAutopay = findViewById(R.id.switch_autopay);
        this.tvAutopayStatus = findViewById(R.id.autopay_status);
        this.fragPaymentMethodContainer = (PaymentMethodContainer) getSupportFragmentManager()
                .findFragmentById(R.id.frag_selected_payment_method);
        this.flSelectedPayment = findViewById(R.id.selected_payment_method);
        this.tvPaymentMethod = findViewById(R.id.tv_payment_method);
        this.tvAutopaySource = findViewById(R.id.tv_autopay_source);
        this.tvAutopayInfo = findViewById(R.id.tv_autopay_info);
        this.tvAutopayWarning = findViewById(R.id.tv_autopay_warning);
        this.tvPaymentWithdrawalDate = findViewById(R.id.tv_payment_withdrawal_date);
        this.spAutopayDaysBeforeDueDate = findViewById(R.id.sp_payment_withdrawal_prior_to_due_date);
        this.termsCheckFragment = (TermsCheckFragment) getSupportFragmentManager()
                .findFragmentById(R.id.terms_check_fragment);

        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            // Holds up to three keys, so 2 is only an initial size hint and the map grows as
            // needed.
            Map<String, String> enrollmentInfo = new HashMap<>(2);

            enrollmentInfo.put("active",
                    switchAutopay.isChecked() ? "true" : "false");
            if (selectedPaymentMethod != null) {
                enrollmentInfo.put("paymentMethodId", String.valueOf(selectedPaymentMethod.getId()));
                // The spinner position is sent as the number of days, and onGetAutopay selects the
                // position from the same number. Item order must therefore match the day count: a
                // stored value of 3 selects position 3, which saves as "3".
                enrollmentInfo.put("autopayDaysPrior", String.valueOf(spAutopayDaysBeforeDueDate.getSelectedItemPosition()));
            } else {
                // The keys are kept with null values, so a deactivation without a method still
                // carries both fields in the map.
                enrollmentInfo.put("paymentMethodId", null);
                enrollmentInfo.put("autopayDaysPrior", null);
            }

            // Activation needs the terms accepted (they are shown only then) and a payment method;
            // a change to an active enrollment needs the method. Deactivating skips both checks.
            if (Objects.equals(enrollmentInfo.get("active"), "true")) {
                if (!autopayState.isActive() && !termsCheckFragment.requireChecked()) return;
                if (selectedPaymentMethod == null) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                    dialog.setTitle(getString(R.string.error_updating_autopay));
                    dialog.setMessage(getString(R.string.error_autopay_payment_method_required));
                    dialog.setPositiveButton(R.string.action_ok, null);
                    dialog.create().show();
                    return;
                }
            }

            // Disabled to block a second POST while one is in flight. onUpdateAutopay re-enables
            // it on failure, and success closes the screen.
            v.setEnabled(false);
            new SubmitFormTask(HttpRequestMethod.POST,
                    getString(R.string.route_manage_autopay, User.getInstance().getAccountName()))
                    .asType(FormType.URL_ENCODED)
                    .formData(enrollmentInfo)
                    .listener(TASK_UPDATE_AUTOPAY, this)
                    .execute();

            // The failure branch of onUpdateAutopay hides this again. On success the activity
            // finishes with the dialog still requested.
            showLoaderDialog();
        });

        this.autopayState = null;

        // Registered before the first request so the launcher exists by the time any
        // payment-method click can fire.
        paymentSelectLauncher = registerPaymentSelectLauncher();
        getData();
    }

    /**
     * The enrollment state is parsed in onGetAutopay when the request completes.
     */
    @Override
    protected final void getData() {
        // The route is built from the account name. onGetAutopay parses the reply into the state
        // the rest of the screen reads.
        HttpTask autopayTask = new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_autopay_enrollment, User.getInstance().getAccountName()));
        autopayTask.listener(TASK_GET_AUTOPAY, this).execute();
    }

    /**
     * Handles the stored-method GET started from onGetAutopay. Only the first array element is
     * used, and an empty array throws JSONException, which is logged and leaves save untouched.
     */
    private void onGetPaymentInformation(HttpResponse response) {
        try {
            PaymentMethod paymentMethod = JSONUtil.toModel(
                    PaymentMethod.class, response.getBodyAsJsonArray().getJSONObject(0));

            insertPaymentMethod(paymentMethod);

            // In the stored-token path, this is the only place save is turned on, so save waits
            // until a method is in selectedPaymentMethod.
            Button save = findViewById(R.id.btn_save);
            save.setEnabled(true);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException inserting payment method on getting payment info", e);
        }
    }

    private void onGetAutopay(HttpResponse response) {
        int responseCode = response.getResponseStatus().getCode();
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            // Both statuses are treated as a lost session. The login dialog opens, and
            // autopayState stays null.
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                return;
            // Any other status is shown as a toast and closes the screen.
            default:
                Log.e(TAG, response.getResponseStatus().toString());
                Toast.makeText(this, response.getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
                finish();
                return;
        }

        try {
            this.autopayState = JSONUtil.toModel(
                    AutopayEnrollmentViewModel.class, response.getBodyAsJsonObject());
            Log.d(TAG, autopayState.toString());

            // Runs before setupSwitch, which selects the same position again when enrollment is
            // active.
            spAutopayDaysBeforeDueDate.setSelection(autopayState.getAutopayDaysPrior());
            setupSwitch(autopayState.isActive());

            // For NONE, finish only schedules closing, so the rest of this method still runs.
            // ALL_SOURCES matches no case here and leaves the source text as the layout set it.
            switch (autopayState.getAutopaySource()) {
                case BANK_ACCOUNTS_ONLY:
                    tvAutopaySource.setText(R.string.info_autopay_source_ach);
                    break;
                case CREDIT_CARDS_ONLY:
                    tvAutopaySource.setText(R.string.info_autopay_source_cc);
                    break;
                case NONE:
                    Toast.makeText(this, getString(R.string.error_autopay_none), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }

            // The dialog cannot be cancelled, and its only button closes the screen, so a
            // cash-only account cannot stay on this page.
            if (autopayState.getPaymentRestriction() == PaymentRestriction.CASH_ONLY) {
                hideMenuLoader();
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.title_payment_forbidden);
                dialog.setMessage(R.string.error_cash_only);
                dialog.setPositiveButton(R.string.action_go_back, (d, i) -> finish());
                dialog.create().show();
            }

            // A token of 0 means no method is stored. Otherwise the token is used in the route
            // that fetches that method's details.
            final long paymentToken = autopayState.getPaymentTokenId();
            if (paymentToken != 0) {
                // With a stored method, the select button is hidden, and the method view itself
                // reopens the picker through the listener that insertPaymentMethod passes in.
                btnSelectPaymentMethod.setVisibility(View.INVISIBLE);
                new HttpTask(HttpRequestMethod.GET, getString(R.string.route_payment_method,
                        User.getInstance().getId(), paymentToken))
                        .listener(TASK_PAYMENT_DETAILS, this)
                        .execute();
            } else {
                Log.v(TAG, "No payment method is being used");

                Button btnSave = findViewById(R.id.btn_save);
                btnSave.setEnabled(true);

                // The click listener is attached only here, when no method is stored.
                btnSelectPaymentMethod.setOnClickListener(v -> launchSelectPaymentMethodIntent());
            }

            final String nextAutopayDate = autopayState.getNextAutopayDate();
            // A date that is blank or holds the literal text null counts as no date, so nothing is
            // appended and no warning is shown.
            if (TextUtil.hasValue(nextAutopayDate) && !"null".equalsIgnoreCase(nextAutopayDate)) {
                tvAutopayInfo.append("\n\n");
                tvAutopayInfo.append(getString(R.string.info_next_autopay_date, nextAutopayDate));

                final int existingPaymentCount = autopayState.getExistingPaymentCount();
                if (existingPaymentCount > 0) {
                    // The count picks the plural form, and then count, date and total fill the
                    // format arguments. For example, a count of 2 uses the plural form for 2 and
                    // reads 2, the date and the total.
                    tvAutopayWarning.setText(getResources().getQuantityString(R.plurals.info_existing_scheduled_payments,
                            existingPaymentCount, existingPaymentCount, nextAutopayDate, autopayState.getExistingPaymentTotal()));

                    tvAutopayWarning.setVisibility(View.VISIBLE);
                }
            }

            ConvenienceFee convenienceFee = autopayState.getConvenienceFee();
            if (convenienceFee != null && convenienceFee.isAllowed()) {
                // Only the non-checking fee is shown.
                FeeType feeType = convenienceFee.getNonCheckingApplicationType();
                double fee = convenienceFee.getNonCheckingFee();
                tvAutopayInfo.append("\n\n");
                switch (feeType) {
                    case FIXED:
                        // FIXED and PERCENTAGE format the same fee value with different strings.
                        // Any other type leaves only the two appended newlines.
                        tvAutopayInfo.append(getString(R.string.info_autopay_fee_flat, fee));
                        break;
                    case PERCENTAGE:
                        tvAutopayInfo.append(getString(R.string.info_autopay_fee_percent, fee));
                        break;
                    default:
                        break;
                }
            }

            // Appended after any date and fee lines, so the info text builds up in that order.
            if (autopayState.isEnableMonthlyLimit()) {
                tvAutopayInfo.append("\n\n");
                tvAutopayInfo.append(getString(R.string.info_autopay_monthly_limit,
                        autopayState.getCcMonthlyLimit()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException on getting autopay state", e);
        }
    }

    /**
     * Sets visibility and the switch handler from the loaded state. The terms view starts hidden
     * and appears only when an inactive enrollment is switched on. requireView throws if the terms
     * fragment has no view yet.
     */
    private void setupSwitch(boolean enabled) {
        View v = termsCheckFragment.requireView();
        v.setVisibility(View.INVISIBLE);

        // On the first call no listener is attached yet, so this setChecked does not run either
        // handler below.
        switchAutopay.setChecked(enabled);

        flSelectedPayment.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        tvPaymentMethod.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        tvAutopaySource.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        spAutopayDaysBeforeDueDate.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        tvPaymentWithdrawalDate.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        if (enabled) {
            tvAutopayStatus.setText(R.string.info_autopay_active);
            // For an active enrollment the terms stay hidden whichever way the switch moves. This
            // matches the save handler, which asks for terms only when the enrollment was
            // inactive.
            switchAutopay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    tvAutopayStatus.setText(R.string.info_autopay_deactivation);
                    flSelectedPayment.setVisibility(View.INVISIBLE);
                    tvPaymentMethod.setVisibility(View.INVISIBLE);
                    tvAutopaySource.setVisibility(View.INVISIBLE);
                    spAutopayDaysBeforeDueDate.setVisibility(View.INVISIBLE);
                    tvPaymentWithdrawalDate.setVisibility(View.INVISIBLE);
                } else {
                    tvAutopayStatus.setText(R.string.info_autopay_active);
                    flSelectedPayment.setVisibility(View.VISIBLE);
                    tvPaymentMethod.setVisibility(View.VISIBLE);
                    tvAutopaySource.setVisibility(View.VISIBLE);
                    spAutopayDaysBeforeDueDate.setVisibility(View.VISIBLE);
                    tvPaymentWithdrawalDate.setVisibility(View.VISIBLE);
                }
            });
            // Reapplies the stored days value after the listener is in place.
            spAutopayDaysBeforeDueDate.setSelection(autopayState.getAutopayDaysPrior());
        } else {
            tvAutopayStatus.setText(R.string.info_autopay_inactive);
            // For an inactive enrollment, switching on shows the terms view `v` with the method
            // and schedule fields, and switching off hides them again.
            switchAutopay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    v.setVisibility(View.VISIBLE);
                    tvAutopayStatus.setText(R.string.info_autopay_activation);
                    flSelectedPayment.setVisibility(View.VISIBLE);
                    tvPaymentMethod.setVisibility(View.VISIBLE);
                    tvAutopaySource.setVisibility(View.VISIBLE);
                    spAutopayDaysBeforeDueDate.setVisibility(View.VISIBLE);
                    tvPaymentWithdrawalDate.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                    tvAutopayStatus.setText(R.string.info_autopay_inactive);
                    flSelectedPayment.setVisibility(View.INVISIBLE);
                    tvPaymentMethod.setVisibility(View.INVISIBLE);
                    tvAutopaySource.setVisibility(View.INVISIBLE);
                    spAutopayDaysBeforeDueDate.setVisibility(View.INVISIBLE);
                    tvPaymentWithdrawalDate.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Ids outside the three constants are ignored.
        switch (taskId) {
            case TASK_GET_AUTOPAY:
                onGetAutopay(response);
                break;
            case TASK_PAYMENT_DETAILS:
                onGetPaymentInformation(response);
                break;
            case TASK_UPDATE_AUTOPAY:
                onUpdateAutopay(response);
                break;
        }
    }

    /**
     * Handles the save POST. Success toasts and closes the screen. Failure shows the server's
     * errors, re-enables save and hides the loader so the user can retry.
     */
    private void onUpdateAutopay(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            Toast.makeText(this, R.string.toast_autopay_update, Toast.LENGTH_LONG).show();
            finish();
        } else {
            response.displayErrorsAsDialog(this, R.string.error_updating_autopay);
            Button btnSave = findViewById(R.id.btn_save);
            btnSave.setEnabled(true);

            hideLoaderDialog();
            Log.e(TAG, response.getResponseStatus().toString());
        }
    }

    /**
     * Records the method as the one save will send and shows it in the container fragment.
     */
    private void insertPaymentMethod(final PaymentMethod paymentMethod) {
        this.selectedPaymentMethod = paymentMethod;
        // Tapping the shown method opens the picker again, which is how a stored method gets
        // changed.
        final View.OnClickListener listener = v -> launchSelectPaymentMethodIntent();

        // Clearing first keeps just one method in the container when a new one is picked.
        fragPaymentMethodContainer.getPaymentMethodContainer().removeAllViews();
        fragPaymentMethodContainer.insertPaymentMethod(paymentMethod, listener);
    }

    private void launchSelectPaymentMethodIntent() {
        Intent selectPaymentIntent = new Intent(this, SelectPaymentMethodActivity.class);

        // Without loaded enrollment data there is nothing to pass to the picker, so the click only
        // logs a warning.
        if (autopayState != null) {
            final PaymentRestriction restriction = autopayState.getPaymentRestriction();
            final String allowedPaymentTypes;

            // Narrows the allowed types by autopay source, except that cash-only stays cash-only.
            // For example, CREDIT_CARDS_ONLY with any other restriction passes
            // CASH_AND_CARD_NO_CHECKS. ALL_SOURCES passes the account's own restriction, and any
            // other source passes NONE.
            switch (autopayState.getAutopaySource()) {
                case CREDIT_CARDS_ONLY:
                    allowedPaymentTypes = restriction != PaymentRestriction.CASH_ONLY ?
                            PaymentRestriction.CASH_AND_CARD_NO_CHECKS.name() :
                            PaymentRestriction.CASH_ONLY.name();
                    break;
                case BANK_ACCOUNTS_ONLY:
                    allowedPaymentTypes = restriction != PaymentRestriction.CASH_ONLY ?
                            PaymentRestriction.CASH_AND_BANK_ACCOUNT_NO_CARD.name() :
                            PaymentRestriction.CASH_ONLY.name();
                    break;
                case ALL_SOURCES:
                    allowedPaymentTypes = restriction.name();
                    break;
                default:
                    allowedPaymentTypes = PaymentRestriction.NONE.name();

            }

            // The picker receives the current method list as a JSON string and can return an
            // updated list under the same key.
            selectPaymentIntent.putExtra("paymentMethods",
                    JSONUtil.toJSONArray(autopayState.getPaymentMethods()).toString());
            selectPaymentIntent.putExtra("paymentRestriction", allowedPaymentTypes);
            selectPaymentIntent.putExtra("paymentProviderHost", autopayState.getPaymentProviderHost());

            paymentSelectLauncher.launch(selectPaymentIntent);
        } else Log.w(TAG, "Autopay state was null");
    }

    private ActivityResultLauncher<Intent> registerPaymentSelectLauncher() {
        // Acts only on RESULT_OK with data. A cancelled picker leaves the list and the selection
        // as they were.
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            try {
                Intent data = result.getData();

                if (result.getResultCode() == Activity.RESULT_OK
                        && data != null) {
                    if (data.getStringExtra("paymentMethods") != null) {
                        final JSONArray paymentsJson = new JSONArray(data.getStringExtra("paymentMethods"));
                        // Storing the returned list in autopayState means the next picker launch
                        // starts from the updated methods.
                        autopayState.setPaymentMethods(JSONUtil.toList(PaymentMethod.class, paymentsJson));
                    }

                    final String paymentMethodJsonStr = data.getStringExtra("paymentMethod");
                    if (paymentMethodJsonStr != null) {
                        PaymentMethod paymentMethod = JSONUtil.toModel(PaymentMethod.class,
                                paymentMethodJsonStr);

                        insertPaymentMethod(paymentMethod);
                        // GONE frees the button's space, unlike the INVISIBLE used when a stored
                        // method loads.
                        btnSelectPaymentMethod.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException after selecting payment method", e);
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back. Every item reports handled because true is returned in all
        // cases.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
