/*
 * Tests the inactivity prompt. The first request starts TimeoutService, which the test runs by
 * hand. It then makes a request and advances the main looper until the service starts
 * TimeoutActivity. Answering yes keeps the session, also after the prompt is recreated; answering
 * no logs out; yes after the server session has ended logs out too. The service is held in a
 * static instance field, which the @After method clears by reflection so the next test starts with
 * no service.
 */
package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.*;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.service.TimeoutService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** J8: the first request starts TimeoutService; its timer asks whether to stay signed in. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest extends PortalTestCase {

    @After
    public void forgetService() throws ReflectiveOperationException {
        // The field is static, so set is called with a null target to clear it.
        Field instance = TimeoutService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void staySignedInKeepsTheSession() {
        TimeoutActivity prompt = timeout(signIn("sam@example.com", "Password1"));
        prompt.findViewById(R.id.btn_yes).performClick();
        waitFor(prompt::isFinishing);
        assertEquals(prompt.getString(R.string.toast_session_extended), ShadowToast.getTextOfLatestToast());
        assertTrue(User.exists());
    }

    /** A prompt turned before the answer leaves no timer behind to log out later. */
    @Test
    public void turnedPromptKeepsTheSession() {
        TimeoutActivity prompt = Robolectric.buildActivity(TimeoutActivity.class,
                prompt(signIn("sam@example.com", "Password1"))).setup().recreate().get();
        prompt.findViewById(R.id.btn_yes).performClick();
        waitFor(prompt::isFinishing);
        // Sixty seconds of looper time pass after the answer, and the user must still be signed
        // in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(User.exists());
    }

    @Test
    public void refusingLogsOut() {
        // This user signs in to the account list; picking the first account opens the main screen
        // that the timer then runs against.
        LocationActivity list = open(nextStarted(typeSignIn(launcher(), "morgan@example.com", "Password2")));
        TimeoutActivity prompt = timeout(AccountJobsTest.pick(list, 0));
        prompt.findViewById(R.id.btn_no).performClick();
        assertLoggedOut(prompt);
    }

    @Test
    public void failedKeepAliveLogsOut() {
        TimeoutActivity prompt = timeout(signIn("sam@example.com", "Password1"));
        // With the server session ended, the keep-alive sent by yes fails, which must show the
        // failure toast and log out.
        PortalServer.expireSessions();
        prompt.findViewById(R.id.btn_yes).performClick();
        waitFor(prompt::isFinishing);
        assertEquals(prompt.getString(R.string.toast_session_extension_failed), ShadowToast.getTextOfLatestToast());
        assertLoggedOut(prompt);
    }

    /**
     * Opens the TimeoutActivity intent that prompt returns.
     */
    static TimeoutActivity timeout(MainActivity main) {
        return open(prompt(main));
    }

    /** Runs the service the first request asked for, makes a request and lets the timer run out. */
    static Intent prompt(MainActivity main) {
        // Robolectric only records the service start, so the service is built and started here
        // from that intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimeoutService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(TimeoutService.class, start).create().startCommand(0, 1);

        // Opening the profile makes a request, and the shown name means it has finished, so the
        // timer counts from here.
        drawer(main, R.id.nav_profile);
        waitFor(() -> !text(main, R.id.tv_name).trim().isEmpty());
        // No prompt at 790 seconds, then one by 810 seconds (790 + 20), so the prompt fires in
        // that window after the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(790));
        assertNull(shadowOf(main).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Intent prompt = nextStarted(main);
        assertEquals(TimeoutActivity.class.getName(), prompt.getComponent().getClassName());
        return prompt;
    }

    /**
     * Logging out means the sign-in screen is started, the prompt finishes, the user is cleared
     * and the session cookie is gone.
     */
    static void assertLoggedOut(TimeoutActivity prompt) {
        assertEquals(LoginActivity.class.getName(), nextStarted(prompt).getComponent().getClassName());
        assertTrue(prompt.isFinishing());
        assertFalse(User.exists());
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());
    }
}
