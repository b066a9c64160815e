package com.dalviro.customerportalapp.profile;

import android.app.Activity;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.fragment.ProfileFragment;

/** Signs Morgan (two accounts) in and opens the drawer's Profile, as the profile jobs start. */
abstract class ProfileTestCase extends PortalTestCase {

    /** Launcher -> account list -> the first account -> sync -> main screen. */
    static MainActivity signInMorgan() {
        // Two accounts open the location list. Row 0 is chosen, and the screen it starts leads on
        // to MainActivity.
        LoginActivity login = typeSignIn(launcher(), "morgan@example.com", "Password2");
        Activity locations = open(nextStarted(login));
        rows(locations.findViewById(R.id.rv_locations), 2).getChildAt(0).performClick();
        return open(nextStarted(open(nextStarted(locations))));
    }

    /** Drawer "Profile"; waits until the profile has loaded into its fields. */
    static ProfileFragment openProfile(MainActivity main) {
        ProfileFragment profile = drawer(main, R.id.nav_profile, ProfileFragment.class);
        // A non-empty name shows that the profile has filled its fields.
        waitFor(() -> text(profile.requireView(), R.id.tv_name).length() > 0);
        return profile;
    }

    /** Clicks a profile button and follows the screen it starts. */
    static <T extends Activity> T press(ProfileFragment profile, int button) {
        profile.requireView().findViewById(button).performClick();
        // Starts from a fragment are recorded on its host activity.
        return open(nextStarted(profile.requireActivity()));
    }
}
