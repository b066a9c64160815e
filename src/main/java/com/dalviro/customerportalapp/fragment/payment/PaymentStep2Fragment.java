/*
 * Reads the payment chosen in step 1 from the activity-scoped PaymentViewModel and fills the
 * summary views once in onCreateView. Pressing Submit posts the payment map through
 * SubmitFormTask. The response returns to onTaskComplete, which either stores an accepted
 * confirmation in the view model and moves the MultistepActivity forward, or re-enables Submit and
 * reports the problem. Back returns to the previous step without sending anything.
 */
package com.dalviro.customerportalapp.fragment.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;
import com.dalviro.customerportalapp.model.type.FeeType;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

/**
 * The second step of a payment: shows what step 1 chose and submits it.
 */
public class PaymentStep2Fragment extends DefaultFragment {
	private static final String TAG = "PaymentStep2";
	private static final int TASK_SUBMIT_PAYMENT = 1;

	private MultistepActivity parent;
	private PaymentViewModel paymentViewModel;
	private Button btnSubmit;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment_step2, container, false);

		// The host has to be a MultistepActivity for this cast; it drives the step changes below.
		parent = (MultistepActivity) requireActivity();
		// Scoped to the activity, so this fragment sees the same payment data, state and
		// confirmation as the other steps.
		paymentViewModel = new ViewModelProvider(requireActivity()).get(PaymentViewModel.class);
		NewPaymentModel paymentData = paymentViewModel.getPaymentData();
		PaymentMethod paymentMethod = paymentData.getPaymentMethod();
		// The method's source name picks the PaymentType, which decides the label and whether the
		// ACH fee applies.
		PaymentType paymentType = PaymentType.fromName(paymentMethod.getSource());

		TextView tvAccountNumber = rootView.findViewById(R.id.tv_account_number_payment);
		tvAccountNumber.setText(User.getInstance().getAccountName());

		TextView tvAmount = rootView.findViewById(R.id.tv_payment_amount);
		tvAmount.setText(new CurrencyFormatter('$').format(paymentData.getAmount()));

		// The date is kept in ISO form for the server and shown in the friendly form.
		TextView tvDate = rootView.findViewById(R.id.tv_payment_date);
		try {
			// The ISO pattern is parsed with Locale.US so the parse does not depend on the device
			// locale, then the date is formatted in the device locale; if parsing fails, the raw
			// string is shown.
			tvDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(
					new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).parse(paymentData.getPaymentDate())));
		} catch (ParseException e) {
			tvDate.setText(paymentData.getPaymentDate());
		}

		// Only the last four characters of the token are shown, as in the payment method lists.
		String token = paymentMethod.getToken();
		TextView tvMethod = rootView.findViewById(R.id.tv_payment_method);
		// This substring needs a token of at least four characters; for example, a token ending in
		// 9876 shows 9876 after the method name.
		tvMethod.setText(getString(R.string.format_payment_method_desc,
				getString(paymentType.getNameResourceId()), token.substring(token.length() - 4)));

		// The fee line is the one step 1 showed for the kind of method chosen; no fee, no line.
		ConvenienceFee fee = paymentViewModel.getPaymentState().getConvenienceFee();
		if (fee != null && fee.isAllowed()) {
			// ACH payments take the checking fee and type, and every other type takes the
			// non-checking ones. Example: a card with a non-checking fee of 2.5 of type PERCENTAGE
			// shows info_cc_fee_percent formatted with 2.5.
			double feeValue = paymentType.isAch() ? fee.getCheckingFee() : fee.getNonCheckingFee();
			FeeType feeType = paymentType.isAch() ? fee.getCheckingApplicationType() : fee.getNonCheckingApplicationType();

			// A zero or negative fee leaves the fee view as the layout set it.
			if (feeValue > 0) {
				TextView tvFee = rootView.findViewById(R.id.tv_convenience_fee);
				if (paymentType.isAch()) {
					tvFee.setText(getString(feeType == FeeType.PERCENTAGE ? R.string.info_ach_fee_percent : R.string.info_ach_fee_flat, feeValue));
				} else {
					tvFee.setText(getString(feeType == FeeType.PERCENTAGE ? R.string.info_cc_fee_percent : R.string.info_cc_fee_flat, feeValue));
				}
				tvFee.setVisibility(View.VISIBLE);
			}
		}

		rootView.findViewById(R.id.btn_back).setOnClickListener(view -> parent.goToPreviousStep());

		btnSubmit = rootView.findViewById(R.id.btn_submit_payment);
		btnSubmit.setOnClickListener(view -> submitPayment());

		return rootView;
	}

	private void submitPayment() {
		// Disabled until the response arrives so that the payment cannot be sent twice.
		btnSubmit.setEnabled(false);
		showLoaderDialog(R.string.info_submitting_payment);

		// The route is formatted with the current account name, and the body is the view model's
		// payment map sent as a URL-encoded form.
		new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_submit_payment, User.getInstance().getAccountName()))
				.asType(FormType.URL_ENCODED)
				.formData(paymentViewModel.getPaymentMap())
				.listener(TASK_SUBMIT_PAYMENT, this)
				.execute();
	}

	@Override
	public final void onTaskComplete(int taskId, HttpResponse response) {
		// A response can arrive after the fragment is detached; it is dropped then.
		if (!isAdded())
			return;

		hideLoaderDialog();

		// Only a 200 is read as a confirmation; a body that says the payment was not accepted is
		// still treated as a failure.
		switch (response.getResponseStatus().getCode()) {
			case 200:
				try {
					ScheduledPaymentConfirmation confirmation =
							JSONUtil.toModel(ScheduledPaymentConfirmation.class, response.getBodyAsJsonObject());

					if (confirmation.isAccepted()) {
						paymentViewModel.setConfirmation(confirmation);
						// The confirmation is stored before moving on so that the next step can
						// read it from the view model.
						parent.goToNextStep();
					} else {
						// A refused payment stays on this step with the server's reason.
						btnSubmit.setEnabled(true);
						new MaterialAlertDialogBuilder(requireContext())
								.setTitle(R.string.title_payment_failed)
								.setMessage(confirmation.getText())
								.setPositiveButton(R.string.action_ok, null)
								.create()
								.show();
					}
				} catch (JSONException e) {
					Log.e(TAG, "JSONException reading the payment confirmation", e);
					btnSubmit.setEnabled(true);
					Toast.makeText(getContext(), R.string.error_generic, Toast.LENGTH_LONG).show();
				}
				break;

			case 303:
			// Both codes mean the session has expired; Submit is enabled again so the payment can
			// be sent once more after signing in.
			case 401:
				btnSubmit.setEnabled(true);
				openLoginDialog();
				break;

			default:
				btnSubmit.setEnabled(true);
				response.displayErrorsAsDialog(requireContext(), R.string.title_payment_failed);
				break;
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Hidden when the view goes away so that the loader does not stay on screen without this
		// fragment's views beneath it.
		hideLoaderDialog();
	}
}
