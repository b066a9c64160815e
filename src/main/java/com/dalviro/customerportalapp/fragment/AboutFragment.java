/*
 * Builds the about screen: it inflates the layout, sets the title, hides the menu loader, shows
 * the app name with a fixed version string, and wires three buttons that open either a text screen
 * (terms, privacy) or the contact screen.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ContactUsActivity;
import com.dalviro.customerportalapp.activity.TextActivity;

/**
 * Shows the about fragment.
 */
public class AboutFragment extends DefaultFragment {

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        // Set the title and hide the menu loader
        setTitle(R.string.title_about);
        hideMenuLoader();

        // Display the app version
        String versionText = getString(R.string.format_app_version, getString(R.string.app_name), "1.2.29");
        TextView tvVersion = root.findViewById(R.id.about_app_name);
        tvVersion.setText(versionText);

        // Activity may be null if the fragment is not attached
        FragmentActivity activity = getActivity();
        // The buttons only get click listeners when the fragment has an activity at this point;
        // otherwise they stay inflated but do nothing when pressed.
        if (activity != null) {
            Button btnTerms = root.findViewById(R.id.about_terms_button);
            // The lambda captures the activity from view-creation time and uses it as the intent's
            // context on every click.
            btnTerms.setOnClickListener(v -> {
                Intent intent = new Intent(activity, TextActivity.class);
                // Both extras are string resource ids, so they are passed as ints; TextActivity
                // receives the ids rather than the text.
                intent.putExtra("title", R.string.title_terms);
                intent.putExtra("message", R.string.terms_and_conditions);
                startActivity(intent);
            });

            Button btnPrivacy = root.findViewById(R.id.about_privacy_button);
            btnPrivacy.setOnClickListener(v -> {
                Intent intent = new Intent(activity, TextActivity.class);
                intent.putExtra("title", R.string.title_privacy);
                intent.putExtra("message", R.string.privacy_policy);
                startActivity(intent);
            });

            Button btnSupport = root.findViewById(R.id.about_support_button);
            btnSupport.setOnClickListener(v -> {
                // The support button carries no extras; ContactUsActivity opens with no
                // parameters.
                Intent intent = new Intent(activity, ContactUsActivity.class);
                startActivity(intent);
            });
        }

        return root;
    }
}
