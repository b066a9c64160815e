/*
 * Holds a terms-acceptance checkbox for a host form. A button opens the terms text in
 * TextActivity. The host calls requireChecked before going on, which flags the label with an error
 * when the box is unticked.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.TextActivity;

public class TermsCheckFragment extends Fragment {

    private AppCompatCheckBox acceptTermsCheckbox;
    private AppCompatCheckedTextView tvAcceptTerms;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_terms_checkbox, container, false);

        acceptTermsCheckbox = view.findViewById(R.id.checkbox_accept_terms);
        tvAcceptTerms = view.findViewById(R.id.tv_accept_terms);
        Button btnShowTerms = view.findViewById(R.id.btn_show_terms);

        btnShowTerms.setOnClickListener(btnView -> {
            FragmentActivity activity = getActivity();
            // A click can arrive after the fragment has detached, when getActivity returns null.
            if (activity != null) {
                Intent intent = new Intent(activity, TextActivity.class);
                // The extras carry resource ids as ints, not the text itself.
                intent.putExtra("title", R.string.title_terms);
                intent.putExtra("message", R.string.terms_and_conditions);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns the checkbox state. When the box is unticked, it also sets an error on the label and
     * moves focus there so the user sees why.
     */
    public final boolean requireChecked() {
        if (!isChecked()) {
            tvAcceptTerms.setError("You Must Agree to the Terms and Conditions");
            tvAcceptTerms.requestFocus();
        }

        return isChecked();
    }

    public final boolean isChecked() {
        return acceptTermsCheckbox.isChecked();
    }
}
