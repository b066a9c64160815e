/*
 * Loads the current account's home data and shows balances, due date, payment activity, past-due
 * and disconnect warnings, configurable links and outage state. onCreateView binds every view and
 * calls getData, which starts several HttpTask requests at once, each tagged with a task id;
 * onTaskComplete routes each response back by that id to its handler. The home-state handler fills
 * most views and starts the statement detail request, while the payment-state request only starts
 * when Make Payment is pressed. Feature switches are read from the "config" SharedPreferences. The
 * outage card animation is coordinated through homeStateCompleted and shouldAnimateOutageCard, so
 * it plays after the home cards whichever response arrives first.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.AccountStatus;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;
import com.dalviro.customerportalapp.model.customerportal.HomeState;
import com.dalviro.customerportalapp.model.customerportal.OutageStatusResponse;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.OutageStatus;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main landing page with account balance information.
 */
public class DashboardFragment extends DefaultFragment {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "DashboardFragment";

    // Keep track of what tasks went to which methods
    private static final int TASK_GET_HOME_STATE = 6;
    /**
     * Each task id must stay distinct from the others, because onTaskComplete picks the handler by
     * matching this value alone.
     */
    private static final int TASK_GET_OUTAGE_STATUS = 7;
    private static final int TASK_GET_AUTOPAY_STATE = 8;
    private static final int TASK_GET_PAYMENT_STATE = 9;
    private static final int TASK_GET_STATEMENT_DETAIL = 10;

    /**
     * The view fields are assigned once in onCreateView; the response handlers and click listeners
     * assume they are already bound.
     */
    private TextView tvBalance;
    private TextView tvDueDate;
    private TextView tvCreditBalance;
    private Button btnViewDetails;
    private TextView tvScheduledPayments;
    private TextView tvOnBudget;
    private TextView tvOnEft;
    private TextView tvSmallDollar;
    private TextView tvCurrentBalanceTitle;
    private TextView tvStatementBalance;
    private TextView tvPendingPayments;
    private TextView tvDepositBalanceTitle;
    private TextView tvDepositBalanceAmount;
    private CardView cardAccount;
    private CardView cardPayment;
    private CardView cardActions;
    private Button btnAutopay;
    private Button btnMakePayment;
    private CardView cardOutageStatus;
    private TextView tvOutageStatus;
    /**
     * The two link views are shown only when the prepayLinkUrl or secondLinkUrl config entry is
     * non-empty; their text and target come from the same config.
     */
    private TextView tvPrepayButton;
    private TextView tvSecondButton;
    private View cardLinks;
    private ImageView ivOutageStatus;
    /**
     * One card serves both the past-due notice and the disconnect notice; either, both or neither
     * part may be shown.
     */
    private CardView cardPastDue;
    private TextView tvPastDueTitle;
    private TextView tvPastDueBalance;
    private TextView tvPastDueWarning;
    private TextView tvDisconnectWarning;
    private TextView tvDisconnectDate;

    /**
     * Shown only for accounts whose status reports a special payment agreement, regardless of any
     * config flag.
     */
    private TextView tvSpa;

    /**
     * Set true only in the fall-down animation's end callback; read by onGetOutageStatus to decide
     * whether it may animate the outage card right away.
     */
    private boolean homeStateCompleted;
    /**
     * Set by onGetOutageStatus when the outage result arrives before the home cards finish
     * animating; the animation end callback consumes it and clears it.
     */
    private boolean shouldAnimateOutageCard;

    @Nullable
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Set the title
        setTitle(R.string.title_dashboard);

        // Create view references
        this.tvBalance = root.findViewById(R.id.tv_balance);
        this.tvDueDate = root.findViewById(R.id.tv_payment_due_date);
        this.tvCreditBalance = root.findViewById(R.id.tv_credit_balance);
        this.btnViewDetails = root.findViewById(R.id.btn_view_details);
        this.tvScheduledPayments = root.findViewById(R.id.tv_scheduled_payments);
        this.tvOnBudget = root.findViewById(R.id.tv_on_budget);
        this.tvOnEft = root.findViewById(R.id.tv_on_eft);
        this.tvSmallDollar = root.findViewById(R.id.tv_small_dollar);
        this.tvCurrentBalanceTitle = root.findViewById(R.id.tv_current_balance_title);
        this.tvStatementBalance = root.findViewById(R.id.tv_statement_balance);
        this.tvPendingPayments = root.findViewById(R.id.tv_pending_payments);
        this.tvDepositBalanceTitle = root.findViewById(R.id.tv_deposit_balance);
        this.tvDepositBalanceAmount = root.findViewById(R.id.tv_deposit_balance_amount);
        this.cardAccount = root.findViewById(R.id.card_account_summary);
        this.cardPayment = root.findViewById(R.id.card_payment_activity);
        this.cardActions = root.findViewById(R.id.card_actions);
        this.btnAutopay = root.findViewById(R.id.btn_autopay);
        this.btnMakePayment = root.findViewById(R.id.btn_make_payment);
        this.cardOutageStatus = root.findViewById(R.id.card_outage_status);
        this.tvOutageStatus = root.findViewById(R.id.tv_outage_status);
        this.ivOutageStatus = root.findViewById(R.id.iv_outage_status);
        this.tvPrepayButton = root.findViewById(R.id.tv_prepay_link);
        this.tvSecondButton = root.findViewById(R.id.tv_second_link);
        this.cardLinks = root.findViewById(R.id.card_links);

        this.cardPastDue = root.findViewById(R.id.card_past_due);
        this.tvPastDueTitle = root.findViewById(R.id.tv_past_due_title);
        this.tvPastDueBalance = root.findViewById(R.id.tv_past_due_balance);
        this.tvPastDueWarning = root.findViewById(R.id.tv_past_due_warning);
        this.tvDisconnectWarning = root.findViewById(R.id.tv_disconnect_warning);
        this.tvDisconnectDate = root.findViewById(R.id.tv_disconnect_date);

        this.tvSpa = root.findViewById(R.id.tv_spa);

        // Both flags are reset on each view creation, so a recreated view never inherits a
        // finished handshake from an earlier view while getData starts fresh requests.
        this.shouldAnimateOutageCard = false;
        this.homeStateCompleted = false;

        // Show the menu loading icon to alert the user we are doing work
        showMenuLoader();

        // Get all the required data
        getData();

        // Data arrives later through onTaskComplete; the returned view starts with whatever the
        // layout defines.
        return root;
    }

    /**
     * Click handlers show the loader dialog just before starting another activity; hiding it here
     * removes it when the user comes back to this screen.
     */
    @Override
    public final void onResume() {
        // Ensure the loader dialog is hidden
        hideLoaderDialog();
        super.onResume();
    }

    /**
     * When a task completes, we execute this.
     *
     * {@inheritDoc}
     */
    @Override
    public final void onTaskComplete(final int taskId, @NonNull final HttpResponse response) {
        // Responses that arrive after the fragment is detached are dropped, since the handlers
        // rely on getString, getResources and requireActivity, which need an attached fragment.
        if (isAdded()) {
            switch (taskId) {
                case TASK_GET_HOME_STATE:
                    onGetHomeState(response);
                    break;
                case TASK_GET_OUTAGE_STATUS:
                    onGetOutageStatus(response);
                    break;
                case TASK_GET_AUTOPAY_STATE:
                    onGetAutopayState(response);
                    break;
                case TASK_GET_PAYMENT_STATE:
                    onGetPaymentState(response);
                    break;
                case TASK_GET_STATEMENT_DETAIL:
                    onGetStatementDetail(response);
                    break;
                // Unknown task ids are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Opens the payment activity to allow the user to enter in their payment details.
     *
     * @param response the HttpResponse from the API call
     */
    private void onGetPaymentState(@NonNull final HttpResponse response) {
        // Any exception in this block, such as a failure building the intent, falls through to the
        // error toast below.
        try {
            // Hide the loader dialog before opening the payment activity
            hideLoaderDialog();

            // The raw body is handed to PaymentActivity unparsed, decoded with the platform
            // default charset, and PaymentActivity does its own parsing.
            String paymentState = new String(response.getResponseBody());
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("paymentState", paymentState);
            startActivity(intent);

        } catch (Exception e) {
            // The loader dialog was already hidden at the top, so on failure only the toast is
            // shown.
            response.displayErrorAsToast(getContext());

            Log.e(TAG, "Exception getting payment state", e);
        }
    }

    /**
     * Shows the autopay information button.
     *
     * @param response the HttpResponse from the API call
     */
    private void onGetAutopayState(@NonNull final HttpResponse response) {
        try {
            // A parse failure or any other exception is logged as a warning and leaves the autopay
            // button unchanged.
            AutopayEnrollmentViewModel result = JSONUtil.toModel(AutopayEnrollmentViewModel.class, response
                    .getBodyAsJsonObject());

            // Check if we have an autopay source property set, if not autopay is not setup yet
            if (result.getAutopaySource() != AutopaySource.NONE) {
                // The listener is attached only when an autopay source exists; the loader dialog
                // it shows is hidden again by onResume when the user returns.
                btnAutopay.setOnClickListener(v -> {
                    // Show the loader dialog while we wait
                    showLoaderDialog(R.string.info_getting_payment_info);

                    // Open the autopay form
                    Intent intent = new Intent(getActivity(), ManageAutopayActivity.class);
                    startActivity(intent);
                });
                // The button becomes visible only in this branch, so for an account without an
                // autopay source this handler changes nothing.
                btnAutopay.setVisibility(Button.VISIBLE);
            }

        } catch (Exception e) {
            Log.w(TAG, "Exception getting autopay state", e);
        }
    }

    /**
     * Shows the outage status from the API call.
     *
     * @param response the HttpResponse from the API call
     */
    private void onGetOutageStatus(@NonNull final HttpResponse response) {
        // The grow animator is built before the status checks even though it is used only for the
        // two shown outage states.
        ViewAnimator animator = new ShowAnimator(getContext(), R.anim.view_grow_y);

        if (response.getResponseStatus().isOK()) {
            Context context = getContext();
            // Context and attachment are checked again because drawable and string lookups below
            // need a live context.
            if (context != null && isAdded()) {
                // A body without a "status" key keeps GENERAL_ERROR, which falls to the default
                // branch and leaves the card untouched.
                JSONObject body = response.optBodyAsJsonObject();
                OutageStatus status = OutageStatus.GENERAL_ERROR;

                // If the response has no status, treat it as a general error
                if (body.has("status")) {
                    status = JSONUtil.toModel(OutageStatusResponse.class, body).getStatus();
                }

                // Only NO_OUTAGE and HAS_OUTAGE update and animate the card; every other status
                // leaves it as the layout defines it.
                switch (status) {
                    case NO_OUTAGE:
                        ivOutageStatus.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.lightbulb));
                        tvOutageStatus.setText(getString(R.string.subtitle_no_outage));
                        // If the home state has not finished animating, the flag defers the
                        // animation: for example, when the outage response arrives first, the flag
                        // becomes true and the home animation's end callback later animates the
                        // card with the fall-down animation instead.
                        if (homeStateCompleted) {
                            animator.animateView(cardOutageStatus);
                        } else {
                            shouldAnimateOutageCard = true;
                        }
                        break;
                    case HAS_OUTAGE:
                        // For an outage, the card's first child gets the outage colour as its
                        // background, in addition to the dim icon and the outage title.
                        cardOutageStatus.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.colorOutage));
                        tvOutageStatus.setText(R.string.title_outage_detected);
                        ivOutageStatus.setImageDrawable(AppCompatResources.getDrawable(context,
                                R.drawable.lightbulb_dim));

                        if (homeStateCompleted) {
                            animator.animateView(cardOutageStatus);
                        } else {
                            shouldAnimateOutageCard = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the statement amount of the current statement.
     *
     * @param response the HttpResponse from the API call
     */
    private void onGetStatementDetail(@NonNull final HttpResponse response) {
        // Only a 200 response is used; any other code is ignored silently and the statement
        // balance keeps its earlier text.
        if (response.getResponseStatus().getCode() == 200) {
            try {
                StatementDetails result = JSONUtil.toModel(StatementDetails.class, response.getBodyAsJsonObject());
                CurrencyFormatter fmt = new CurrencyFormatter('$');
                // This replaces whatever statement balance onGetHomeState wrote from the home
                // state.
                tvStatementBalance.setText(fmt.format(result.getStatementAmount()));

            } catch (JSONException e) {
                Log.e(TAG, "JSONException on getting statement details", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void getData() {
        // Defaults matter here: site payments count as enabled when the key is missing, and the
        // outage API counts as disabled.
        SharedPreferences prefs = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean sitePaymentsEnabled = prefs.getBoolean("sitePaymentsEnabled", true);
        // The current account is read without a null check, so getData expects an account to be
        // selected before this fragment is shown.
        AccountDetail accountDetail = User.getInstance().getCurrentAccount();
        // The autopay enrollment check is skipped for EFT, prepay and external prepay accounts,
        // and when site payments are off.
        boolean shouldShowAutopay = sitePaymentsEnabled && !accountDetail.isEft() && !accountDetail.isPrepay()
                && !accountDetail.isExternalPrepay();
        boolean outageApiEnabled = prefs.getBoolean("outageApiEnabled", false);

        // Start getting data from the API
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_home_state,
                User.getInstance().getAccountName()))
                .listener(TASK_GET_HOME_STATE, this)
                .execute();

        // If the outage status is enabled, call the API for the status
        if (outageApiEnabled) {
            // The outage request runs in parallel with the home-state request, so either response
            // may arrive first; the flag handshake handles both orders.
            new HttpTask(HttpRequestMethod.GET, getString(R.string.route_outage_status,
                    User.getInstance().getAccountName()))
                    .listener(TASK_GET_OUTAGE_STATUS, this)
                    .execute();
        }

        // If autopay can apply to this account, make a call to the autopay enrollment API
        if (shouldShowAutopay) {
            // When this request is not made, the autopay button keeps the visibility the layout
            // gives it.
            new HttpTask(HttpRequestMethod.GET, getString(R.string.route_autopay_enrollment,
                    User.getInstance().getAccountName()))
                    .listener(TASK_GET_AUTOPAY_STATE, this)
                    .execute();
        }

        // If site payments are disabled, hide the MakePayment and Autopay buttons
        if (sitePaymentsEnabled) {
            // Pressing Make Payment shows the loader and requests the payment state;
            // onGetPaymentState then hides the loader and opens PaymentActivity with the raw
            // response.
            btnMakePayment.setOnClickListener(v -> {
                // Show the loader dialog so the user knows we are working
                showLoaderDialog(R.string.info_getting_payment_info);

                new HttpTask(HttpRequestMethod.GET, getString(R.string.route_payment_state,
                        User.getInstance().getAccountName()))
                        .listener(TASK_GET_PAYMENT_STATE, this)
                        .execute();
            });
        } else {
            // With payments disabled, both buttons are removed from the layout; the autopay
            // request was also skipped, because shouldShowAutopay is false in this case.
            btnMakePayment.setVisibility(Button.GONE);
            btnAutopay.setVisibility(Button.GONE);
        }
    }

    /**
     * Populates the account information fields.
     *
     * @param response the HttpResponse from the API call
     */
    private void onGetHomeState(@NonNull final HttpResponse response) {
        // The menu loader is hidden before the response code is checked, so it disappears on
        // success, on error and on redirect to login alike.
        hideMenuLoader();

        int responseCode = response.getResponseStatus().getCode();
        // Only 200 fills the views; 401 and 303 lead to login, and every other code shows an error
        // and a retry option.
        if (responseCode == 200) {
            try {
                HomeState result = JSONUtil.toModel(HomeState.class, response.getBodyAsJsonObject());
                SharedPreferences prefs = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                // Starts at 1 and changes only for prepay accounts, scaling just the displayed
                // balance.
                double multiplier = 1;

                // Update the budget info string
                result.getBudgetType().ifPresent(type -> {
                    tvOnBudget.setVisibility(View.VISIBLE);
                    switch (type) {
                        case EVEN_PAY:
                            tvOnBudget.setText(R.string.info_on_even_pay);
                            break;
                        case LEVELIZED:
                            tvOnBudget.setText(R.string.info_on_levelized);
                            break;
                        // UNKNOWN falls through into the empty default, which has no further
                        // effect.
                        case UNKNOWN:
                            tvOnBudget.setText(R.string.info_on_budget);
                        default:
                    }
                });

                AccountDetail accountDetail = User.getInstance().getCurrentAccount();

                if (accountDetail.isEft()) {
                    tvOnEft.setVisibility(View.VISIBLE);
                }

                boolean showPrepay = accountDetail.isPrepay() || accountDetail.isExternalPrepay();
                // Prepay and external prepay accounts flip the displayed sign unless
                // prepayCreditAsNegative is true; for example, a raw amount due of -25 is shown as
                // 25.
                if (showPrepay && !prefs.getBoolean("prepayCreditAsNegative", false)) {
                    multiplier = -1;
                }

                // Only the displayed balance uses the scaled amount; the due date test and the
                // credit checks below use the raw one.
                double accountAmountDue = result.getAccountAmountDue() * multiplier;
                // The processing total is also subtracted from the reconnection amount further
                // down.
                double processingPaymentAmount = result.getProcessingPaymentTotal();
                final String statementFile = result.getStatementFile();

                // Check if we have a statement file
                if (statementFile != null && !statementFile.isEmpty()) {
                    // Needs both the account name and the statement file name; the result is
                    // handled by onGetStatementDetail.
                    new HttpTask(HttpRequestMethod.GET, getString(R.string.route_statement_detail_info,
                            User.getInstance().getAccountName(),
                            statementFile))
                            .listener(TASK_GET_STATEMENT_DETAIL, this)
                            .execute();
                }

                // Get the special payment agreement info
                AccountStatus accountStatus = result.getAccountStatus();

                String dueDate = result.getDueDate();
                // The in-work text takes priority over the SPA due date, which is used only when
                // useSpaDueDate is set and an account status is present.
                if (result.isInWork()) {
                    dueDate = getString(R.string.info_in_work);
                } else if (prefs.getBoolean("useSpaDueDate", false) && accountStatus != null) {
                    dueDate = accountStatus.getDueDate();
                }

                // Always show the spa field if it applies to the user, regardless of if the config is set
                if (accountStatus != null && accountStatus.isSpecialPaymentAgreement()) {
                    tvSpa.setVisibility(View.VISIBLE);
                }

                int scheduledPaymentCount = result.getScheduledPaymentCount();
                // The prepay label is added only for isPrepay accounts; external prepay accounts
                // get an empty insert.
                tvCurrentBalanceTitle.setText(getString(R.string.info_current_balance,
                        (accountDetail.isPrepay() ? getString(R.string.csa_prepay_label) : "")));

                // Use the fade in animation
                ViewAnimator animator = new ShowAnimator(getContext(), R.anim.view_fade_in);

                // The three views are animated in before their text is set in the lines that
                // follow, within the same call.
                animator.animateView(tvBalance);
                animator.animateView(tvSmallDollar);
                animator.animateView(tvCurrentBalanceTitle);

                // This formatter is built with '\0' as its symbol character, unlike the '$'
                // formatter used for every other amount on this screen.
                tvBalance.setText(new CurrencyFormatter('\0').format(accountAmountDue));

                CurrencyFormatter fmt = new CurrencyFormatter('$');
                tvStatementBalance.setText(fmt.format(result.getStatementBalance()));

                double depositBalance = result.getDepositBalance();

                // Deposit title and amount stay hidden unless the deposit is greater than zero.
                if (depositBalance > 0) {
                    tvDepositBalanceTitle.setVisibility(View.VISIBLE);
                    tvDepositBalanceAmount.setVisibility(View.VISIBLE);
                    tvDepositBalanceAmount.setText(fmt.format(depositBalance));
                }

                // Show due date if account has amount due, otherwise say there is no payment due
                if (result.getAccountAmountDue() > 0) {
                    // The test uses the raw amount, not the sign-flipped one: an amount due of 0
                    // or less shows the no-payment-due text even on prepay accounts.
                    tvDueDate.setText(dueDate);
                } else {
                    tvDueDate.setText(getString(R.string.info_no_payment_due));
                }

                // Non-prepay accounts with a negative raw amount get the credit view animated in
                // with its layout text; prepay accounts with a positive amount instead get the red
                // make-payment message, while the balance above shows that amount negated.
                if (result.getAccountAmountDue() < 0 && !accountDetail.isPrepay() && !accountDetail.isExternalPrepay()) {
                    animator.animateView(tvCreditBalance);
                } else if (showPrepay && result.getAccountAmountDue() > 0) {
                    // Prepay accounts with an amount due are asked to make a payment
                    tvCreditBalance.setVisibility(View.VISIBLE);
                    tvCreditBalance.setText(R.string.prepay_make_payment_msg);
                    tvCreditBalance.setTextColor(ContextCompat.getColor(tvCreditBalance.getContext(),
                            R.color.colorDanger));
                    tvCreditBalance.setTypeface(Typeface.DEFAULT);
                    tvCreditBalance.setShadowLayer(5.0F, 0.1F, 0.1F,
                            ContextCompat.getColor(tvCreditBalance.getContext(), R.color.colorDanger));
                    animator.animateView(tvCreditBalance);
                }

                // The pending-payments line appears only when the processing total is above zero.
                if (processingPaymentAmount > 0) {
                    tvPendingPayments.setVisibility(View.VISIBLE);
                    tvPendingPayments.setText(getString(R.string.info_pending_payments, fmt.format(
                            processingPaymentAmount)));
                }

                // Add an event listener to the statement details button if it needs to be shown
                if (statementFile != null
                        && !accountDetail.isPrepay()
                        && !statementFile.isEmpty()
                        && !result.isInWork()) {

                    // Without a statement file, on prepay accounts or while in work, no listener
                    // is attached and the details button does nothing when pressed.
                    btnViewDetails.setOnClickListener(v -> {
                        // Show the loader dialog so the user knows we are working
                        showLoaderDialog(R.string.info_getting_current_statement);

                        // Open the statement details
                        Intent intent = new Intent(getActivity(), StatementDetailActivity.class);
                        intent.putExtra("statementFile", statementFile);
                        startActivity(intent);
                    });
                }

                // getQuantityString picks the plural form by count: for example, 3 scheduled
                // payments format with the count 3 and the total, while exactly 1 formats with the
                // total and the date.
                if (scheduledPaymentCount != 0) {
                    // 0 = none, 1 = amount and date, > 1 = count and amount
                    if (scheduledPaymentCount != 1) {
                        tvScheduledPayments.setText(getResources().getQuantityString(R.plurals.info_payment_scheduled,
                                scheduledPaymentCount,
                                scheduledPaymentCount,
                                result.getScheduledPaymentTotal()));
                    } else {
                        tvScheduledPayments.setText(getResources()
                                .getQuantityString(R.plurals.info_payment_scheduled, scheduledPaymentCount,
                                        result.getScheduledPaymentTotal(),
                                        result.getScheduledPaymentDate()));
                    }
                } else {
                    // A count of zero uses a fixed string instead of the plurals resource.
                    tvScheduledPayments.setText(R.string.info_no_payments_scheduled);
                }

                // An empty default means a missing key leaves the matching link hidden and
                // excludes the links card from the animation.
                String prepayLinkUrl = prefs.getString("prepayLinkUrl", "");
                String prepayLinkText = prefs.getString("prepayLinkText", "");
                String secondLinkUrl = prefs.getString("secondLinkUrl", "");
                String secondLinkText = prefs.getString("secondLinkText", "");

                // If the url is not empty, add the listeners
                if (!prepayLinkUrl.isEmpty()) {
                    tvPrepayButton.setText(prepayLinkText);
                    // The URI is parsed once here, and the listener reuses it on every click.
                    final Uri uri = Uri.parse(prepayLinkUrl);
                    tvPrepayButton.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    });

                    tvPrepayButton.setVisibility(View.VISIBLE);
                }

                if (!secondLinkUrl.isEmpty()) {
                    tvSecondButton.setText(secondLinkText);
                    final Uri uri = Uri.parse(secondLinkUrl);
                    tvSecondButton.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    });

                    tvSecondButton.setVisibility(View.VISIBLE);
                }

                // This animator reveals the home cards; its end callback also handles a deferred
                // outage card.
                ViewAnimator fallDown = new ShowAnimator(getContext(), R.anim.item_animation_fall_down);
                List<View> animatedViews = new ArrayList<>();

                boolean showPastDue = false;
                boolean showReconnectionFee = false;

                // Only show past due amount if we receive "ShowPastDue" from the API
                if (result.isShowPastDue() && result.getPastDue() > 0) {
                    showPastDue = true;
                }

                // Only show disconnect information if the config is set
                // and a reconnection amount remains after processing payments
                if (prefs.getBoolean("showAccountStatus", false)) {
                    // Example: a reconnection amount of 100 with 30 in processing payments leaves
                    // 70, so the notice shows 70; with 100 in processing the remainder is 0 and
                    // the notice stays hidden.
                    if (accountStatus != null
                            && accountStatus.getDisconnectDate() != null
                            && accountStatus.getReconnectionAmount() - processingPaymentAmount > 0) {
                        showReconnectionFee = true;
                    }
                }

                // Hide the card to start
                if (showPastDue || showReconnectionFee) {
                    // The card is made INVISIBLE rather than GONE so it keeps its space and can be
                    // revealed by the fall-down animation.
                    animatedViews.add(cardPastDue);
                    cardPastDue.setVisibility(View.INVISIBLE);
                } else {
                    cardPastDue.setVisibility(View.GONE);
                }

                // Add past due views
                if (showPastDue) {
                    tvPastDueBalance.setText(getString(R.string.info_past_due_balance, result.getPastDue()));
                    tvPastDueBalance.setVisibility(TextView.VISIBLE);
                    tvPastDueWarning.setVisibility(TextView.VISIBLE);
                }

                // Add reconnection fee views
                if (showReconnectionFee) {
                    // When a reconnection fee applies, the title switches to the disconnect title,
                    // even if the past-due lines are shown as well.
                    tvPastDueTitle.setText(R.string.title_disconnect);
                    tvDisconnectWarning.setText(getString(R.string.info_disconnect_warning,
                            accountStatus.getReconnectionAmount() - processingPaymentAmount));
                    tvDisconnectWarning.setVisibility(TextView.VISIBLE);

                    tvDisconnectDate.setText(getString(R.string.info_disconnect_date,
                            accountStatus.getDisconnectDate()));
                    tvDisconnectDate.setVisibility(TextView.VISIBLE);
                }

                // Hide the account card for prepay accounts without EFT, deposit or budget info
                if ((accountDetail.isPrepay() || accountDetail.isExternalPrepay()) && !accountDetail.isEft()
                        && result.getDepositBalance() <= 0 && !result.getBudgetType().isPresent()) {
                    // Prepay accounts with no EFT, no positive deposit and no budget type have
                    // nothing to show on the account card, so it is removed and left out of the
                    // animation.
                    cardAccount.setVisibility(CardView.GONE);
                } else {
                    animatedViews.add(cardAccount);
                }
                // The payment and actions cards are always animated, after the account card when
                // it is present.
                animatedViews.add(cardPayment);
                animatedViews.add(cardActions);

                // The links card animates only if at least one configured link URL is non-empty.
                if (!prepayLinkUrl.isEmpty() || !secondLinkUrl.isEmpty()) {
                    animatedViews.add(cardLinks);
                }

                // Add a listener
                fallDown.addAnimationListener(new Animation.AnimationListener() {
                    // The listener is attached to the same animator that runs animateMany over the
                    // collected views.
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // Nothing to do here
                    }

                    // Setting homeStateCompleted here lets later outage responses animate
                    // immediately; clearing shouldAnimateOutageCard before animating ensures a
                    // deferred outage card is animated only once.
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // Now that we have finished animating the home state, we may show the outage animation
                        homeStateCompleted = true;
                        if (shouldAnimateOutageCard) {
                            shouldAnimateOutageCard = false;
                            fallDown.animateView(cardOutageStatus);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        // Nothing to do here
                    }
                }).animateMany(250, animatedViews.toArray(new View[0]));

            } catch (JSONException e) {
                // A model parse failure leaves the views partly filled and offers a retry.
                Log.e(TAG, "JSONException on getting home state", e);
                showRetry();
            }
        } else if (responseCode == 401 || responseCode == 303) {
            // Both 401 and 303 are treated as a lost session and open the login dialog, with no
            // retry option.
            openLoginDialog();
        } else {
            // Any other status shows the response's error as a toast and offers a retry.
            response.displayErrorAsToast(getContext());
            showRetry();
        }
    }
}
