package com.dalviro.customerportalapp.fragment.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;

/**
 * The last step of a payment: shows the server's confirmation.
 */
public class PaymentStep3Fragment extends DefaultFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Not attached here, because the fragment manager adds the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_payment_step3, container, false);

		// Scoped to the activity, so this is the same PaymentViewModel that the earlier steps
		// filled in.
		ScheduledPaymentConfirmation confirmation =
				new ViewModelProvider(requireActivity()).get(PaymentViewModel.class).getConfirmation();

		// With no confirmation, both text views keep their layout text, and the Done button below
		// still works.
		if (confirmation != null) {
			TextView tvConfirmationNumber = rootView.findViewById(R.id.tv_confirmation_number);
			tvConfirmationNumber.setText(getString(R.string.info_confirmation_number, confirmation.getConfirmationNumber()));

			TextView tvConfirmationText = rootView.findViewById(R.id.tv_confirmation_text);
			tvConfirmationText.setText(confirmation.getText());
		}

		// Back is ignored on this step, so Done is the way out: the step after the last one
		// returns to the main screen, which loads the dashboard afresh.
		rootView.findViewById(R.id.btn_done).setOnClickListener(view ->
				((MultistepActivity) requireActivity()).goToNextStep());

		return rootView;
	}
}
