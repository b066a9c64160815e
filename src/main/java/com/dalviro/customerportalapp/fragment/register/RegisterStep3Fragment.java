package com.dalviro.customerportalapp.fragment.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The third step of the registration process
 */
public class RegisterStep3Fragment extends Fragment {

    // Tag for logging
    private static final String TAG = "RegisterStep3";

    /**
     * Display a message to the user indicating that an email has been sent.
     */
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_register_step3, container, false);

        if(getActivity() != null) {
            RegisterViewModel registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);
            TextView activationEmailView = layout.findViewById(R.id.tv_activation_email);
            // The email comes from the ViewModel that step 2 filled in, within the same activity
            // scope.
            activationEmailView.setText(getString(R.string.info_activation_email_sent, registerViewModel.getEmail()));

            // Button to move on to the next step
            Button btnContinue = layout.findViewById(R.id.btn_continue);
            btnContinue.setOnClickListener(l -> {
                MultistepActivity activity = (MultistepActivity) getActivity();
                // Move to the next step
                if(activity != null)
                    activity.goToNextStep();
            });
            Button btnResendEmail = layout.findViewById(R.id.btn_resend_email);
            btnResendEmail.setOnClickListener(l -> {
                // The click may come after detach, and the dialog needs a context.
                if(getContext() == null)
                    return;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle(R.string.title_resend_email);
                builder.setMessage(R.string.info_resend_email);
                // The resend request is sent with no body and no listener, so its result is never
                // checked and the toast is shown right away.
                builder.setPositiveButton(R.string.action_resend_email, (dialogInterface, i) -> {
                    // Send the request to resend the activation email.
                    new HttpTask(HttpRequestMethod.POST, getString(R.string.route_resend_activation)).execute();
                    // Show a quick message to the user so they know the email has been sent.
                    Toast.makeText(getContext(), R.string.toast_email_resent, Toast.LENGTH_SHORT).show();
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.create().show();
            });
        }

        return layout;
    }
}
