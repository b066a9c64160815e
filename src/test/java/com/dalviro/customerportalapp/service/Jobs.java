package com.dalviro.customerportalapp.service;

import static com.dalviro.customerportalapp.PortalTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import portal.PortalServer;

/** Drives the main screen's drawer and reads the stand-in's state for this package's jobs. */
final class Jobs {
    private Jobs() {
    }

    /** Lets frames and short animations run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the drawer, picks the item and waits for its fragment. */
    static <T extends Fragment> T drawer(MainActivity main, int item, Class<T> type) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(drawer);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        frames(drawer);
        waitFor(() -> type.isInstance(shown(main)));
        return type.cast(shown(main));
    }

    /** Runs the drawer's slide as the frames that draw it would. */
    static void frames(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The stand-in's list under the key (accounts, serviceRequests, outageReports...). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) PortalServer.state().get(key);
    }

    /** The stand-in's account at the location. */
    static Map<String, Object> account(String location) {
        return list("accounts").stream().filter(a -> location.equals(a.get("location"))).findFirst().orElseThrow();
    }
}
