package com.dalviro.customerportalapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalServer;

/**
 * Base of the tests that run the app against the portal stand-in: starts the stand-in once, gives
 * every test fresh server data and a signed-out app, and drives screens the way a user does.
 */
public abstract class PortalTestCase {

    /**
     * Both steps change static state, which then lasts for the rest of the JVM, so each class does
     * them once.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        allowPatch();
        PortalServer.start();
    }

    /** The app's requests (AsyncTasks) started and not yet through to their result. */
    protected static final AtomicInteger requests = new AtomicInteger();

    /**
     * Runs before every test so that none of the previous test's server data, cookies, user or
     * FileProvider roots remain.
     */
    @Before
    public void resetPortal() throws ReflectiveOperationException {
        PortalServer.reset();
        // Still Android's serial executor, but each task is counted from its start to its end.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted when queued, not when run, so a task waiting behind another already keeps
            // waitFor from ending.
            requests.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lowers the count and finishRequests
                    // does not wait on it until timeout.
                    requests.decrementAndGet();
                }
            });
        });
        // FileProvider keeps the roots it resolved in a static cache, but every test has new
        // folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Without clearing, FileProvider would resolve paths against the previous test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Drops the last session cookie and the signed-in user, so each test starts signed out.
        CustomerPortalManager.getInstance().clearCookies();
        User.clear();
    }

    /**
     * Lets the requests a test left running come back while their screens and user still exist,
     * so that they do not land in the next test.
     */
    @After
    public void finishRequests() {
        // Bounded by waitFor's 20-second limit. A request still running then fails this test, not
        // the next one.
        waitFor(() -> requests.get() == 0);
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JDK's, which runs the app here, refuses it
     * unless it is in its list of methods. TRACE, which the app never sends, gives up its place.
     */
    static void allowPatch() throws ReflectiveOperationException {
        // This reflects on a private JDK field. Where java.net is closed to reflection,
        // setAccessible throws unless the package is opened to the tests.
        Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        // Replaces in place, so the array keeps its length. Run twice, the loop finds no TRACE and
        // changes nothing.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("TRACE")) {
                names[i] = "PATCH";
            }
        }
    }

    /** Runs the main looper, while the app's requests run on their threads, until done. */
    public static void waitFor(BooleanSupplier done) {
        // Polls every 10 ms for up to 20 seconds in all.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so work posted back to the main thread has
            // run before done is asked.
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
        // fail throws AssertionError, so on timeout the caller's next line never runs.
        fail("timed out");
    }

    /** Runs a step under Persian, a locale with its own digits, and puts the default locale back. */
    public static <T> T inPersian(Callable<T> step) throws Exception {
        Locale before = Locale.getDefault();
        // setDefault changes the whole JVM, so finally puts the old locale back even when the step
        // throws. Under "fa", String.format("%d", 12) gives "۱۲".
        Locale.setDefault(new Locale("fa"));
        try {
            return step.call();
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Runs the clock on for a second, so that animations and delayed posts end. */
    public static void settle() {
        // Runs only what falls due within that second; a post delayed longer still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity from) {
        // Peeks while waiting so that nothing is consumed. The get then removes the intent, so the
        // next call finds the next start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as the framework does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component; an implicit one has none, and getComponent returns
            // null.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible, as a real launch
            // would.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the activity to start one of the type for a result, and starts that one. Robolectric
     * lists plain starts there too, with request code -1, and nextStarted takes none of them away.
     */
    public static <T extends Activity> T openForResult(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null
                && shadowOf(from).peekNextStartedActivityForResult().requestCode >= 0);
        // Peeks and never takes, so returnResult can later take this same entry.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** Once the started screen finishes, hands its result to the caller's oldest request. */
    public static void returnResult(Activity caller, Activity finished) {
        // Waits for finish first, so the result code and intent are final when read.
        waitFor(finished::isFinishing);
        // This takes the oldest entry, which must be the request that the finished screen answers.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The fragment that an activity shows in its fragment_container. */
    public static Fragment shown(FragmentActivity activity) {
        // Null while the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks a shown drawer item. Views are not drawn here, so the drawer opens and closes at once. */
    public static void drawer(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer's state changes at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(item).isVisible());
        // Fires the same selection handler that a tap on the item does.
        nav.getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Runs whatever the selection handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a shown drawer item and waits for its fragment. */
    public static <T extends Fragment> T drawer(MainActivity main, int item, Class<T> type) {
        drawer(main, item);
        // The fragment can appear only after the handler's work runs, so waitFor is used instead
        // of a single check.
        waitFor(() -> type.isInstance(shown(main)));
        return type.cast(shown(main));
    }

    /** Waits for the list to hold count rows and lays them out on a phone-wide screen. */
    public static RecyclerView rows(RecyclerView list, int count) {
        // The adapter can be set late, after a request returns, so a null adapter is waited out as
        // well.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        settle();
        // Exactly 1080 px wide, with up to 10000 px of height, so every row fits and is bound
        // without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** The text of the TextView with the id. */
    public static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    public static String text(Activity in, int id) {
        // Searches the activity's whole window, not only fragment_container.
        return text(in.getWindow().getDecorView(), id);
    }

    /** Types the text into the field with the id. */
    public static void type(Activity in, int id, String text) {
        ((TextView) in.findViewById(id)).setText(text);
    }

    /** The latest dialog's message, or "" when there is none. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs without an android.R.id.message view also give "".
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses the latest dialog's positive button. */
    public static void confirm() {
        // Throws NullPointerException when no dialog has been shown yet.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** The stand-in's live list under the key (users, accounts, serviceRequests, emails...). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(String key) {
        // Unchecked cast. A key that PortalServer.state() lacks gives null, and stream() on that
        // throws.
        return (List<Map<String, Object>>) PortalServer.state().get(key);
    }

    /** The first record of the stand-in's list whose field has the value, or null. */
    public static Map<String, Object> record(String list, String field, Object value) {
        // value must not be null, and it must match by equals: Integer 1 does not equal Long 1L.
        return list(list).stream().filter(r -> value.equals(r.get(field))).findFirst().orElse(null);
    }

    /** The launcher screen, signed out. */
    public static LoginActivity launcher() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials into the launcher screen and presses sign in. */
    public static LoginActivity typeSignIn(LoginActivity login, String email, String password) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    /** Signs a single-account user in from the launcher and follows sync to the main screen. */
    public static MainActivity signIn(String email, String password) {
        LoginActivity login = typeSignIn(launcher(), email, password);
        // The chain runs login, then sync, then main, and each activity starts the next.
        Intent sync = nextStarted(login);
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        Intent main = nextStarted(open(sync));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = open(main);
        // The signed-in User must exist by the time the main screen is up.
        assertNotNull(User.getInstance());
        return activity;
    }
}
