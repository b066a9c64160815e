package com.dalviro.customerportalapp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import portal.PortalServer;

/** Steps shared by the session jobs' tests. */
abstract class SessionTestCase extends PortalTestCase {

    static LoginActivity launcher() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString().trim();
    }

    /** Opens the drawer, taps a shown item and lets the drawer close. */
    static void drawer(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle(drawer);
    }

    /** Runs the clock on for a second, so animations end. */
    static void settle(View view) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view.computeScroll();
        }
    }

    static IntentForResult nextForResult(Activity from, Class<?> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void returnResult(Activity from, IntentForResult request, Activity finished) {
        waitFor(finished::isFinishing);
        shadowOf(from).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A user or account ("location-customer") in the stand-in's live state. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> find(String list, String key) {
        for (Object o : (Iterable<?>) PortalServer.state().get(list)) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (key.equals(m.get("email")) || key.equals(m.get("location") + "-" + m.get("customer"))) return m;
        }
        throw new AssertionError(key);
    }
}
