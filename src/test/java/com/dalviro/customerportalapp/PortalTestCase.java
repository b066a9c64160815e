package com.dalviro.customerportalapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import portal.PortalServer;

/**
 * Base of the tests that run the app against the portal stand-in: starts the stand-in once, gives
 * every test fresh server data and a signed-out app, and drives screens the way a user does.
 */
public abstract class PortalTestCase {

    @BeforeClass
    public static void startPortal() throws Exception {
        allowPatch();
        PortalServer.start();
    }

    @Before
    public void resetPortal() throws ReflectiveOperationException {
        PortalServer.reset();
        // FileProvider keeps the roots it resolved in a static cache, but every test has new
        // folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        CustomerPortalManager.getInstance().clearCookies();
        User.clear();
    }

    /**
     * Lets the requests a test left running come back while their screens and user still exist,
     * so that they do not land in the next test.
     */
    @After
    public void finishRequests() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JDK's, which runs the app here, refuses it
     * unless it is in its list of methods. TRACE, which the app never sends, gives up its place.
     */
    static void allowPatch() throws ReflectiveOperationException {
        Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("TRACE")) {
                names[i] = "PATCH";
            }
        }
    }

    /** Runs the main looper, while the app's requests run on their threads, until done. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as the framework does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the credentials into the launcher screen and presses sign in. */
    public static LoginActivity typeSignIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    /** Signs a single-account user in from the launcher and follows sync to the main screen. */
    public static MainActivity signIn(String email, String password) {
        LoginActivity login = typeSignIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
        Intent sync = nextStarted(login);
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        Intent main = nextStarted(open(sync));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = open(main);
        assertNotNull(User.getInstance());
        return activity;
    }
}
