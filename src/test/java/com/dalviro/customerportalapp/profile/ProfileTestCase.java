package com.dalviro.customerportalapp.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.fragment.ProfileFragment;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;

import portal.PortalServer;

/** Signs Morgan (two accounts) in and opens the drawer's Profile, as the profile jobs start. */
abstract class ProfileTestCase extends PortalTestCase {

    /** Launcher -> account list -> the first account -> sync -> main screen. */
    static MainActivity signInMorgan() {
        LoginActivity login = typeSignIn(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "morgan@example.com", "Password2");
        Activity locations = open(nextStarted(login));
        row(locations.findViewById(R.id.rv_locations), 2, 0).performClick();
        return open(nextStarted(open(nextStarted(locations))));
    }

    /** Drawer "Profile"; waits until the profile has loaded into its fields. */
    static ProfileFragment openProfile(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(drawer);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        frames(drawer);
        waitFor(() -> shown(main) instanceof ProfileFragment
                && ((TextView) shown(main).requireView().findViewById(R.id.tv_name)).length() > 0);
        return (ProfileFragment) shown(main);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the drawer's slide as the frames that draw it would. */
    static void frames(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Clicks a profile button and follows the screen it starts. */
    static <T extends Activity> T press(ProfileFragment profile, int button) {
        profile.requireView().findViewById(button).performClick();
        return open(nextStarted(profile.requireActivity()));
    }

    /** Lays out the list once it has count rows and returns row index. */
    static View row(RecyclerView list, int count, int index) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 10000);
        return list.getChildAt(index);
    }

    /** The stand-in's record of a user or an account. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> record(String list, String key, Object value) {
        for (Object o : (Iterable<Object>) PortalServer.state().get(list)) {
            if (value.equals(((Map<String, Object>) o).get(key))) return (Map<String, Object>) o;
        }
        throw new AssertionError("no " + key + " " + value);
    }
}
