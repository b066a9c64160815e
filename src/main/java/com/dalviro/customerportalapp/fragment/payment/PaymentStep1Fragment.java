/*
 * Runs the first step of a multistep payment flow: it reads a PaymentState from a PaymentViewModel
 * shared with the host activity, builds the amount choices (total due, past due, deposits and a
 * free "other" amount), shows fee and limit notes, and lets the user pick a date and a payment
 * method. Every choice is written into a fresh NewPaymentModel on that view model, which the later
 * steps read. onCreateView wires the views and calls handlePaymentState, which shows any blocking
 * dialogs and then calls setStatementDetails to fill balances and add radio options through
 * createPaymentOption. submitStep1 checks the amount against per-method limits before the parent
 * activity moves on, and the payment-method result launcher must be registered in onCreate.
 */
package com.dalviro.customerportalapp.fragment.payment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.Deposit;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.text.TextAdapter;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.text.format.TextFormatter;
import com.dalviro.customerportalapp.view.PaymentRadioButton;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The host activity must be a MultistepActivity, because onCreateView casts to it and every
 * navigation call in this fragment goes through that reference.
 */
public class PaymentStep1Fragment extends DefaultFragment {
	private static final String TAG = "PaymentStep1";

	/**
	 * Assigned in onCreateView and used for goToPreviousStep, goToNextStep and goToStep(0); it
	 * stays null if the fragment has no activity at view creation.
	 */
	private MultistepActivity parent;
	/**
	 * Obtained through ViewModelProvider on the activity, so every fragment of the flow sees the
	 * same payment state and payment data.
	 */
	private PaymentViewModel paymentViewModel;

	private EditText etDate;
	private EditText etOther;
	/**
	 * Generated payment options are inserted at index getChildCount() - 1, so whatever the layout
	 * puts last in this group stays last.
	 */
	private RadioGroup rgPaymentAmount;
	private RadioButton rbOther;

	private Button btnContinue;
	private Button btnSelectPaymentMethod;
	private Button btnStatementDetails;

	private TextView tvInfoCurrentBalance;
	private TextView tvBalanceDue;
	private TextView tvPastDue;
	private TextView tvPaymentDue;
	private TextView convFeeBlurb;
	private TextView tvPaymentLimits;
	private TextView tvNoBalanceWarning;

	private TextView tvTotal;
	private TextView tvTotalTitle;
	private TextView tvPastDueTitle;

	private TextView tvPayments;
	private TextView tvPaymentsTitle;

	/**
	 * Hidden unless the state allows partial payments and no deposit is required; it holds the
	 * free amount entry.
	 */
	private View otherGroup;

	/**
	 * Registered in onCreate, since registerForActivityResult has to be called before the fragment
	 * is started.
	 */
	private ActivityResultLauncher<Intent> paymentMethodSelectLauncher;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Only a first creation fetches the view model here; after recreation the field starts
		// null and onCreateView fetches it again, and the provider hands back the same
		// activity-scoped instance.
		if (savedInstanceState == null) {
			if (getActivity() != null) {
				paymentViewModel = new ViewModelProvider(getActivity()).get(PaymentViewModel.class);
			}
		}
		super.onCreate(savedInstanceState);

		paymentMethodSelectLauncher = registerPaymentMethodSelectLauncher();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment_step1, container, false);

		FragmentActivity activity = getActivity();
		parent = (MultistepActivity)getActivity();
		if(activity != null) {
			hideLoaderDialog();

			// A missing key counts as enabled, because the default passed to getBoolean is true.
			SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("config", android.content.Context.MODE_PRIVATE);
			if (!sharedPreferences.getBoolean("sitePaymentsEnabled", true)) {
				Log.wtf(TAG, "Payments are not enabled");
				parent.goToPreviousStep();
				// Returns the inflated view without binding it, so every view field stays null
				// after this path.
				return rootView;
			}

			// Integrity check
			if (paymentViewModel == null) {
				Log.w(TAG, "PaymentViewModel was null");
				paymentViewModel = new ViewModelProvider(activity).get(PaymentViewModel.class);
			}

			// Each view creation replaces the payment data, so any amount, date or method chosen
			// before the view was rebuilt is dropped.
			paymentViewModel.setPaymentData(new NewPaymentModel());

			// UI Components
			tvInfoCurrentBalance = rootView.findViewById(R.id.tv_current_balance_title);
			tvBalanceDue = rootView.findViewById(R.id.tv_current_balance);
			tvPastDue = rootView.findViewById(R.id.tv_past_due);
			tvTotal = rootView.findViewById(R.id.tv_total);
			tvPaymentDue = rootView.findViewById(R.id.tv_payment_due);
			rbOther = rootView.findViewById(R.id.rb_other);
			etDate = rootView.findViewById(R.id.et_date);
			btnContinue = rootView.findViewById(R.id.btn_continue);
			otherGroup = rootView.findViewById(R.id.other_group);
			tvNoBalanceWarning = rootView.findViewById(R.id.tv_no_balance_warning);
			tvPaymentsTitle = rootView.findViewById(R.id.tv_payments_title);
			tvPayments = rootView.findViewById(R.id.tv_payments);
			tvTotalTitle = rootView.findViewById(R.id.tv_balance_due_title);
			tvPastDueTitle = rootView.findViewById(R.id.tv_past_due_title);
			btnStatementDetails = rootView.findViewById(R.id.btn_statement_details);
			convFeeBlurb = rootView.findViewById(R.id.tv_convenience_fee_blurb);
			tvPaymentLimits = rootView.findViewById(R.id.tv_payment_limits);

			final Calendar calendar = Calendar.getInstance();

			// The field shows today's date in the friendly format and device locale, while the
			// model gets the ISO format in Locale.US so the stored string does not change with the
			// device language.
			etDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(calendar.getTime()));

			paymentViewModel.getPaymentData().setPaymentDate(
					new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(calendar.getTime())
			);

			tvInfoCurrentBalance.setText(getString(R.string.info_current_balance, ""));

			rgPaymentAmount = rootView.findViewById(R.id.rg_payment_amount);
			etOther = rootView.findViewById(R.id.et_other);

			// Listeners
			btnContinue.setOnClickListener(view -> {
				// Disabled first so a second tap cannot submit twice; every rejecting path in
				// submitStep1 turns it back on, and any exception thrown while validating ends up
				// here, which re-enables it and shows a generic toast.
				btnContinue.setEnabled(false);
				try {
					submitStep1();
				} catch (Exception e) {
					Log.w(TAG, e);
					btnContinue.setEnabled(true);
					Toast.makeText(getContext(), R.string.error_payment_information_missing, Toast.LENGTH_LONG).show();
				}
			});

			// The picker opens on the date captured when the view was built, and setMinDate uses
			// that same moment, so dates before view creation cannot be picked.
			etDate.setOnClickListener(view -> {
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						activity,
						R.style.AppTheme_Dialog_Alert,
						(view1, year, month, day) -> {
							Calendar c = Calendar.getInstance();
							// Only year, month and day are replaced, so c keeps the current time
							// of day; month comes zero-based from the picker, which is what
							// Calendar.set expects.
							c.set(year, month, day);
							paymentViewModel.getPaymentData().setPaymentDate(
									new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(c.getTime())
							);
							etDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(c.getTimeInMillis()));
						},
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				datePickerDialog.setTitle(R.string.title_select_payment_date);
				datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

				datePickerDialog.show();
			});

			// Clearing the group first unchecks any generated option, so only the Other choice is
			// left checked.
			View.OnClickListener paymentRadioListener = view -> {
				rgPaymentAmount.clearCheck();
				rbOther.setChecked(true);
			};
			rbOther.setOnClickListener(paymentRadioListener);

			TextView tvAccountNumber = rootView.findViewById(R.id.tv_account_number_payment);

			tvAccountNumber.setText(User.getInstance().getAccountName());

			etOther.addTextChangedListener(new TextAdapter() {
				@Override
				public void afterTextChanged(Editable editable) {
					// Any non-empty text selects Other; an empty field leaves the current
					// selection alone.
					String amount = editable.toString();
					if (!amount.isEmpty()) {
						rgPaymentAmount.clearCheck();
						rbOther.setChecked(true);

						// Trim amounts with more than two decimal places
						if (Pattern.matches("[0-9]+[.][0-9]{2}[0-9]+", amount)) {
							etOther.setText(String.format(Locale.US, "%.2f", Double.parseDouble(amount)));
							// setText puts the cursor back at the start, so it is moved to the end
							// to keep typing natural.
							etOther.setSelection(etOther.getText().length());
						}
					}
				}
			});

			// Must be bound before handlePaymentState, which attaches its click listener.
			btnSelectPaymentMethod = rootView.findViewById(R.id.btn_select_payment_method);

			handlePaymentState();

		}

		return rootView;
	}

	private void submitStep1() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Context context = getContext();
		if (context == null) return;

		// Validate Amount
		if(rbOther.isChecked()) {
			// An empty or malformed entry makes parseDouble throw NumberFormatException, which
			// shows a field error instead of continuing; a valid entry clears depositId so a free
			// amount is never tied to a deposit.
			try {
				paymentViewModel.getPaymentData().setAmount(Double.parseDouble(etOther.getText().toString()));
				paymentViewModel.getPaymentData().setDepositId(null);
			} catch (NumberFormatException e) {
				etOther.setError(getString(R.string.error_invalid_amount));
				etOther.requestFocus();
				btnContinue.setEnabled(true);
				return;
			}
		}

		PaymentState paymentState = paymentViewModel.getPaymentState();

		double minimum, maximum;


		NewPaymentModel paymentData = paymentViewModel.getPaymentData();
		// The method's source string decides which set of limits applies.
		PaymentType paymentType = PaymentType.fromName(paymentData.getPaymentMethod().getSource());

		// ACH methods use the checking minimum and maximum; every other method is also capped by
		// what is left of the monthly limit when that limit is enabled.
		if (paymentType.isAch()) {
			minimum = paymentState.getCheckingMinimum();
			maximum = paymentState.getCheckingMaximum();
		}
		else {
			double monthlyLimit = Double.MAX_VALUE;

			if (paymentState.isEnableMonthlyLimit()) {
				// e.g. limit 1000 and 800 already paid this month leaves 200, and with a
				// non-checking maximum of 500 the cap becomes min(200, 500) = 200; if the sum is
				// over the limit the result is negative.
				monthlyLimit = paymentState.getCcMonthlyLimit() - paymentState.getCcMonthlyPaymentSum();
			}

			minimum = paymentState.getNonCheckingMinimum();
			maximum = Math.min(monthlyLimit, paymentState.getNonCheckingMaximum());
		}

		double amount = paymentData.getAmount();
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

		Log.d(TAG, String.format("Amount: %.2f, Min: %.2f, Max: %.2f", amount, minimum, maximum));

		// e.g. minimum 5 and amount 2 shows the below-minimum message with 5 and keeps the user on
		// this step.
		if (amount < minimum) {
			builder.setMessage(getString(R.string.error_amount_below_minimum, minimum));
			builder.create().show();
			btnContinue.setEnabled(true);
			return;
		}

		if (amount > maximum) {
			// A cap below the minimum (such as a used-up monthly limit) means no amount can pass,
			// so a different message is shown instead of quoting the cap.
			if (maximum >= minimum) {
				builder.setMessage(getString(R.string.error_amount_above_maximum, maximum));
			} else {
				builder.setMessage(getString(R.string.error_payment_limit_below_minimum));
			}
			builder.create().show();
			btnContinue.setEnabled(true);
			return;
		}

		// The user is stopped here until a method has been chosen through the selector.
		if (paymentData.getPaymentMethod() == null) {
			Toast.makeText(getContext(), R.string.error_payment_method_required, Toast.LENGTH_LONG).show();
			btnContinue.setEnabled(true);
			return;
		}

		// Change step
		parent.goToNextStep();
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		hideLoaderDialog();
	}

	// =============
	// = Helpers =
	// =============

	private void handlePaymentState() {
		Context context = getContext();

		// Dialogs and resource lookups need an attached fragment with a context.
		if(context == null || getActivity() == null || !isAdded()) return;

		PaymentState paymentState = paymentViewModel.getPaymentState();

		paymentViewModel.setPaymentState(paymentState);

		// Service Status
		switch (paymentState.getServiceStatus()) {
			case UNAVAILABLE:
				hideMenuLoader();

				MaterialAlertDialogBuilder unavailableDialogBuilder = new MaterialAlertDialogBuilder(context);

				// Not cancellable, so the only way out is the button that returns to the previous
				// step.
				unavailableDialogBuilder.setCancelable(false);
				unavailableDialogBuilder.setTitle(R.string.title_payment_unavailable);
				unavailableDialogBuilder.setMessage(R.string.error_payment_unavailable);

				unavailableDialogBuilder.setPositiveButton(R.string.action_go_back, (dialog, which) ->
						parent.goToPreviousStep()
				);
				unavailableDialogBuilder.create().show();
				break;
			case EXPERIENCING_INTERMITTENT_ISSUES:
				// The snackbar is anchored to the activity's main_layout view and stays until
				// dismissed with the OK action.
				Snackbar.make(getActivity().findViewById(R.id.main_layout), R.string.info_payment_intermittent_issues, Snackbar.LENGTH_INDEFINITE)
						.setAction(R.string.action_ok, v -> {})
						.show();
				break;
		}

		// Payment Restriction
		if (paymentState.getPaymentRestriction() == PaymentRestriction.CASH_ONLY) {
			hideMenuLoader();

			MaterialAlertDialogBuilder forbiddenDialogBuilder = new MaterialAlertDialogBuilder(context);

			forbiddenDialogBuilder.setCancelable(false);
			forbiddenDialogBuilder.setTitle(R.string.title_payment_forbidden);
			forbiddenDialogBuilder.setMessage(R.string.error_cash_only);

			forbiddenDialogBuilder.setPositiveButton(R.string.action_go_back, (dialog, which) ->
					parent.goToPreviousStep()
			);
			forbiddenDialogBuilder.create().show();
		}

		// Autopay
		if (paymentState.isAutopay()) {
			hideMenuLoader();

			// Autopay set with no source is treated as inconsistent data and the flow goes back
			// without the blocking dialog below.
			if (paymentState.getAutopaySource() == AutopaySource.NONE) {
				Log.wtf(TAG, "Autopay is enabled while autopay is disabled");
				Toast.makeText(getContext(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
				parent.goToPreviousStep();
				return;
			}

			MaterialAlertDialogBuilder forbiddenDialogBuilder = new MaterialAlertDialogBuilder(context);

			forbiddenDialogBuilder.setCancelable(false);
			forbiddenDialogBuilder.setTitle(R.string.title_payment_forbidden);
			forbiddenDialogBuilder.setMessage(R.string.error_autopay_enabled);

			forbiddenDialogBuilder.setPositiveButton(R.string.action_go_back, (dialog, which) ->
					parent.goToPreviousStep()
			);
			// Steps the flow back first and then opens the autopay screen over it.
			forbiddenDialogBuilder.setNegativeButton(R.string.action_manage_autopay, (dialog, which) -> {
				Intent manageIntent = new Intent(getActivity(), ManageAutopayActivity.class);

				parent.goToPreviousStep();
				startActivity(manageIntent);
			});
			forbiddenDialogBuilder.create().show();
		}

		// Convenience Fee
		ConvenienceFee fee = paymentState.getConvenienceFee();
		// The blurb text comes from a freshly inflated view, so these appends add to the layout's
		// own text only once per view.
		if (fee != null && fee.isAllowed()) {
			double checkingFee = fee.getCheckingFee();
			double nonCheckingFee = fee.getNonCheckingFee();

			// The card fee line comes first; a zero or negative fee adds no line for that method.
			if(nonCheckingFee > 0) {
				switch (fee.getNonCheckingApplicationType()) {
					case FIXED:
						convFeeBlurb.append(getString(R.string.info_cc_fee_flat, nonCheckingFee));
						break;
					case PERCENTAGE:
						convFeeBlurb.append(getString(R.string.info_cc_fee_percent, nonCheckingFee));
						break;
				}
			}

			if(checkingFee > 0) {
				// The ACH line always starts on a new line, whether or not a card fee line was
				// added.
				convFeeBlurb.append("\n");

				switch (fee.getCheckingApplicationType()) {
					case FIXED:
						convFeeBlurb.append(getString(R.string.info_ach_fee_flat, checkingFee));
						break;
					case PERCENTAGE:
						convFeeBlurb.append(getString(R.string.info_ach_fee_percent, checkingFee));
						break;
				}
			}

			convFeeBlurb.setVisibility(View.VISIBLE);
		}

		// Payment Limits
		if (paymentState.isEnableMonthlyLimit()) {
			double limit = paymentState.getCcMonthlyLimit();
			double sum = paymentState.getCcMonthlyPaymentSum();

			tvPaymentLimits.append(getString(R.string.info_cc_monthly_limit, limit));

			if (sum > 0) {
				// Get month name
				final SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
				final String monthName = sdf.format(Calendar.getInstance().getTime());

				tvPaymentLimits.append(" ");
				tvPaymentLimits.append(getString(R.string.info_cc_monthly_limit_balance, limit - sum, monthName));
			}

			tvPaymentLimits.setVisibility(View.VISIBLE);
		}

		// Attached only after the blocking checks above have run, since those may return early.
		btnSelectPaymentMethod.setOnClickListener(view -> launchPaymentMethodSelector());

		setStatementDetails(paymentState);
	}

	private void setStatementDetails(PaymentState paymentState) {
		if(getContext() == null) return;

		StatementDetails statementDetails;
		double processingPaymentTotal = paymentState.getProcessingPaymentTotal();
		// Current balance and past due are shown as given; only the total due is clamped below.
		double amountDue = paymentState.getCurrentBalance(), pastDue = paymentState.getPastDue(), totalDue;
		List<Deposit> deposits = paymentState.getDeposits();
		boolean showDeposits = deposits != null && deposits.size() > 0;

		// A negative amount due counts as nothing owed, so no total option is offered, e.g. -12.50
		// becomes 0.
		totalDue = Math.max(0, paymentState.getAmountDue());

		statementDetails = paymentState.getStatementDetails();

		// Show statement details if they aren't a place holder
		if (statementDetails != null) {
				String dueDate = statementDetails.getStatementDueDate();
				String statementFile = statementDetails.getStatementFile();

				// A file value of "N/A" is handled the same as having no statement details; both
				// cases hide past due, due date, total and the statement button.
				if (statementFile != null && !statementFile.equals("N/A")) {
					tvPaymentDue.setText(getString(R.string.info_payment_due_date, dueDate));
					btnStatementDetails.setOnClickListener(view -> {
						Intent fileIntent = new Intent(getActivity(), StatementDetailActivity.class);

						// The details go to the detail screen as a JSON string together with the
						// file value.
						fileIntent.putExtra("statementDetails", JSONUtil.toJSONObject(paymentState.getStatementDetails()).toString());
						fileIntent.putExtra("statementFile", statementFile);

						startActivity(fileIntent);
					});
				}
				else {
					tvPastDue.setVisibility(View.GONE);
					tvPastDueTitle.setVisibility(View.GONE);
					tvPaymentDue.setVisibility(View.GONE);
					tvTotal.setVisibility(View.GONE);
					tvTotalTitle.setVisibility(View.GONE);
					btnStatementDetails.setVisibility(View.GONE);
				}
		} else {
			tvPastDue.setVisibility(View.GONE);
			tvPastDueTitle.setVisibility(View.GONE);
			tvPaymentDue.setVisibility(View.GONE);
			tvTotal.setVisibility(View.GONE);
			tvTotalTitle.setVisibility(View.GONE);
			btnStatementDetails.setVisibility(View.GONE);
		}

		CurrencyFormatter currencyFormatter = new CurrencyFormatter('$');

		if (processingPaymentTotal > 0) {
			tvPaymentsTitle.setVisibility(View.VISIBLE);
			tvPayments.setVisibility(View.VISIBLE);
			// Payments still being processed are shown as a negative amount, e.g. 40 is formatted
			// from -40.
			tvPayments.setText(currencyFormatter.format(-processingPaymentTotal));
		}

		tvBalanceDue.setText(currencyFormatter.format(amountDue));
		tvPastDue.setText(currencyFormatter.format(pastDue));

		tvTotal.setText(currencyFormatter.format(totalDue));

		// When a deposit is required, no total, past due or free amount option is offered; only
		// the deposit options below can be chosen.
		if (!paymentState.isDepositRequired()) { // Deposit not required

			if (totalDue > 0) {
				PaymentRadioButton rbFullBalance = createPaymentOption(totalDue, null, getString(R.string.select_total_due, totalDue));
				// Options are added in the order total due, past due, then deposits, each just
				// before the group's last child.
				rgPaymentAmount.addView(rbFullBalance, rgPaymentAmount.getChildCount() - 1);

				if(paymentState.isAllowPastDue() && pastDue > 0) {
					PaymentRadioButton rbPastDue = createPaymentOption(pastDue, null, getString(R.string.select_past_due, pastDue));
					rgPaymentAmount.addView(rbPastDue, rgPaymentAmount.getChildCount() - 1);
				}
			} else if (!showDeposits) {
				tvNoBalanceWarning.setVisibility(View.VISIBLE);
			}

			if (paymentState.isAllowPartial()) {
				otherGroup.setVisibility(View.VISIBLE);
			}
		}

		if(showDeposits) {
			TextFormatter capitalizer = new CapitalizeWordsFormatter();

			for(Deposit deposit : deposits) {

				if(deposit == null) continue;

				// The service type is lowercased before the word capitalizer runs, so the label
				// does not depend on how the service type is cased.
				String service = capitalizer.format(deposit.getServiceType().toLowerCase());

				// Deposits with a zero or negative balance get no option.
				if(deposit.getBalance() > 0) {
					PaymentRadioButton rbDeposit = createPaymentOption(deposit.getBalance(), deposit.getId(), getString(R.string.label_deposit_option, service, deposit.getBalance()));
					rgPaymentAmount.addView(rbDeposit, rgPaymentAmount.getChildCount() - 1);
				}
			}
		}

		// Fallback
		if(totalDue <= 0 && !paymentState.isAllowPartial() && !showDeposits) {
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

			builder.setTitle(getString(R.string.title_payment_forbidden));
			builder.setMessage(getString(R.string.error_payment_forbidden));

			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.action_go_back), (dialog, which) ->
				parent.goToStep(0)
			);
			builder.setOnDismissListener(dialog ->
				parent.goToStep(0)
			);
			builder.create().show();

			btnContinue.setEnabled(false);
		}

		try {
			((RadioButton)rgPaymentAmount.getChildAt(0)).setChecked(true);
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns null when the fragment has no context.
	 */
	private PaymentRadioButton createPaymentOption(Double amount, Integer depositId, String label) {
		Context context = getContext();
		if(context == null) {
			Log.e(TAG, "Context was null");
			return null;
		}

		// The amount goes in as its string form, and an empty string stands for no deposit.
		PaymentRadioButton rbPaymentOption = new PaymentRadioButton(context, String.valueOf(amount), depositId != null ? String.valueOf(depositId) : "");
		rbPaymentOption.setText(label);
		rbPaymentOption.setTextSize(16);
		rbPaymentOption.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

		// Keeps the payment data in step with the checked option: unchecking Other and copying
		// this option's amount and depositId, so a deposit option carries its id through to
		// submission.
		rbPaymentOption.setOnCheckedChangeListener((compoundButton, checked) -> {
			if (checked) {
				rbOther.setChecked(false);
				etOther.clearFocus();
				NewPaymentModel paymentData = paymentViewModel.getPaymentData();

				paymentData.setAmount(rbPaymentOption.getAmount());
				paymentData.setDepositId(rbPaymentOption.getDepositId());
			}
		});

		return rbPaymentOption;
	}

	/**
	 * Clears the container before inserting, so only one method is shown; tapping the shown method
	 * opens the selector again.
	 */
	private void insertPaymentMethod(PaymentMethod paymentMethod) {
		PaymentMethodContainer paymentMethodContainer = (PaymentMethodContainer)getChildFragmentManager().findFragmentById(R.id.frag_selected_payment_method);

		if (paymentMethodContainer != null) {
			paymentMethodContainer.getPaymentMethodContainer().removeAllViews();
			paymentMethodContainer.insertPaymentMethod(paymentMethod, v -> launchPaymentMethodSelector());
		} else {
			Log.wtf(TAG, "paymentMethodContainer was null");
		}
	}

	/**
	 * Sends the known methods as a JSON array, plus the restriction name, provider host and
	 * credit-card flag, so the selector can apply the same rules.
	 */
	public void launchPaymentMethodSelector() {
		Intent selectPaymentIntent = new Intent(getActivity(), SelectPaymentMethodActivity.class);
		PaymentState paymentState = paymentViewModel.getPaymentState();

		// extras
		final String paymentProviderHost = paymentState.getPaymentProviderHost();
		final String paymentRestriction = paymentState.getPaymentRestriction().name();
		final boolean creditCardAllowed = paymentState.isCreditCardAllowed();

		selectPaymentIntent.putExtra("paymentMethods", JSONUtil.toJSONArray(paymentState.getPaymentMethods()).toString());
		selectPaymentIntent.putExtra("paymentRestriction", paymentRestriction);
		selectPaymentIntent.putExtra("paymentProviderHost", paymentProviderHost);
		selectPaymentIntent.putExtra("creditCardAllowed", creditCardAllowed);

		paymentMethodSelectLauncher.launch(selectPaymentIntent);
	}

	/**
	 * Cancelled results or results with no data change nothing; a returned list replaces the
	 * state's methods, and a returned single method is stored, shown, hides the select button and
	 * enables Continue.
	 */
	private ActivityResultLauncher<Intent> registerPaymentMethodSelectLauncher() {
		return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					try {
						Intent resultData = result.getData();

						if (result.getResultCode() != Activity.RESULT_OK || resultData == null) return;

						// Update payment methods if they have been passed
						if (resultData.getStringExtra("paymentMethods") != null) {
							paymentViewModel.getPaymentState().setPaymentMethods(JSONUtil.toList(PaymentMethod.class, resultData.getStringExtra("paymentMethods")));
						}

						String newPaymentMethodString = resultData.getStringExtra("paymentMethod");

						if (newPaymentMethodString != null) {
							PaymentMethod paymentMethod = JSONUtil.toModel(PaymentMethod.class, newPaymentMethodString);
							paymentViewModel.getPaymentData().setPaymentMethod(paymentMethod);
							insertPaymentMethod(paymentMethod);
							btnSelectPaymentMethod.setVisibility(View.GONE);
							btnContinue.setEnabled(true);
						}

					} catch (JSONException e) {
						Log.e(TAG, "JSONException on selecting payment method", e);
					}
				}
		);
	}
}
