/*
 * Drives the sign-in screens end to end under Robolectric against the test server's seeded users.
 * It covers launching, the empty-field and wrong-password errors, and the password-change, review
 * and billing screens the server asks for. It also covers a main screen recreated on rotation, and
 * signing in again after PortalServer.expireSessions from both the main screen and the account
 * list. Screens are chained by taking the intent an activity started and opening it. Screens
 * opened for a result are answered with returnResult, so each step only works once the previous
 * one has started its successor.
 */
package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.*;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.ProfileFragment;
import com.dalviro.customerportalapp.fragment.UsageFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.google.android.material.navigation.NavigationView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

/**
 * J1 sign in, J2 the follow-ups the server asks for, J3 signing in again on an ended session (main
 * screen and account list).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends PortalTestCase {

    /**
     * open is typed to return LoginActivity here, so the package's launch intent must resolve to
     * the sign-in screen, with both fields visible.
     */
    @Test
    public void launcherIsTheSignInScreen() {
        Context context = RuntimeEnvironment.getApplication();
        LoginActivity login = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertTrue(login.findViewById(R.id.et_email).isShown());
        assertTrue(login.findViewById(R.id.et_password).isShown());
    }

    @Test
    public void signsInAfterAnEmptyFieldAndAWrongPassword() {
        // An empty password stops at local validation: the field shows the required error and no
        // activity is started, so no sign-in proceeds.
        LoginActivity login = typeSignIn(launcher(), "sam@example.com", "");
        EditText password = login.findViewById(R.id.et_password);
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());

        typeSignIn(login, "sam@example.com", "password1");
        // The wrong-password message comes back from the server asynchronously, so waitFor polls
        // the field's error; afterwards no session cookie may exist.
        waitFor(() -> "The email or password is incorrect".equals(String.valueOf(password.getError())));
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());

        // The account name and the utility name saved in the "config" preferences are both filled
        // during a successful sign-in.
        MainActivity main = signIn("sam@example.com", "Password1");
        assertEquals("100200-3001", User.getInstance().getAccountName());
        assertEquals("Example Municipal Utilities", main.getSharedPreferences("config", 0).getString("name", null));
    }

    @Test
    public void expiredPasswordIsChangedFirst() {
        LoginActivity login = typeSignIn(launcher(), "pat@example.com", "Expired1");
        // This user's record is flagged as expired, so the sign-in screen opens
        // ChangePasswordActivity for a result and passes the passwordExpired extra.
        Activity screen = openForResult(login, ChangePasswordActivity.class);
        assertTrue(screen.getIntent().getBooleanExtra("passwordExpired", false));
        type(screen, R.id.et_current_password, "Expired1");
        type(screen, R.id.et_new_password, "Renewed22");
        type(screen, R.id.et_confirm_password, "Renewed22");
        screen.findViewById(R.id.confirm_password_change).performClick();
        // Only after the change screen's result is handed back does sign-in continue to
        // SyncActivity, and the server record's flag is then false.
        returnResult(login, screen);

        assertEquals(SyncActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(false, record("users", "email", "pat@example.com").get("passwordExpired"));
    }

    @Test
    public void reviewsPhoneThenBillDelivery() {
        LoginActivity login = typeSignIn(launcher(), "riley@example.com", "Review123");
        // The server asks this user for two follow-ups in order: the review screen first, then
        // bill delivery.
        Activity reviewScreen = openForResult(login, ReviewActivity.class);
        assertNotNull(((AppCompatActivity) reviewScreen).getSupportActionBar());
        // Confirm stays disabled until the review screen has loaded its data, so the test waits
        // before typing.
        waitFor(() -> reviewScreen.findViewById(R.id.btn_confirm).isEnabled());
        type(reviewScreen, R.id.et_phone, "(555) 010-9999");
        reviewScreen.findViewById(R.id.btn_confirm).performClick();
        returnResult(login, reviewScreen);

        Activity billingScreen = openForResult(login, BillingPreferencesActivity.class);
        billingScreen.findViewById(R.id.rb_email).performClick();
        billingScreen.findViewById(R.id.btn_confirm).performClick();
        returnResult(login, billingScreen);

        assertEquals(SyncActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The phone is stored as digits only: "(555) 010-9999" becomes "5550109999".
        assertEquals("5550109999", record("users", "email", "riley@example.com").get("phone"));
        // Picking the email option stores "Y" as the bill delivery preference on the account of
        // customer 3005.
        assertEquals("Y", record("accounts", "customer", "3005").get("billDeliveryPreference"));
    }

    /** A turned main screen keeps its drawer history, so back and the drawer still work. */
    @Test
    @SuppressWarnings("unchecked")
    public void mainScreenKeepsItsHistoryWhenTurned() {
        ((Map<String, Object>) PortalServer.state().get("utility")).put("documentSharingEnabled", false);
        // Launcher, sign-in, the started SyncActivity, and then its started intent, which is the
        // MainActivity intent; document sharing was turned off first so the docs drawer item must
        // be hidden.
        Intent start = nextStarted(open(nextStarted(typeSignIn(launcher(), "sam@example.com", "Password1"))));
        // Built through a controller so recreate can simulate turning the screen while the profile
        // page is shown.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, start).setup();
        drawer(screen.get(), R.id.nav_profile, ProfileFragment.class);
        MainActivity main = screen.recreate().get();
        assertFalse(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_docs).isVisible());

        // Back after recreation must return to the dashboard, with the fragment container fully
        // opaque, and the drawer must still switch to usage.
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals(1f, main.findViewById(R.id.fragment_container).getAlpha(), 0f);
        drawer(main, R.id.nav_usage, UsageFragment.class);
    }

    @Test
    public void endedSessionSignsInAgainAndReloads() {
        // The session is ended after sign-in but before the main screen opens, so its first load
        // meets an expired session.
        Intent main = nextStarted(open(nextStarted(typeSignIn(launcher(), "sam@example.com", "Password1"))));
        PortalServer.expireSessions();
        MainActivity activity = open(main);

        // The main screen asks for sign-in with LoginActivity in dialog form; its OK result makes
        // the screen reload until the balance shows.
        LoginActivity dialog = openForResult(activity, LoginActivity.class);
        assertTrue(dialog.getIntent().getBooleanExtra("showAsDialog", false));
        returnResult(activity, typeSignIn(dialog, "sam@example.com", "Password1"));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        waitFor(() -> text(activity, R.id.tv_balance).trim().equals("142.37"));
    }

    @Test
    public void accountListSignsInAgainAndReloads() {
        // This user's sign-in starts the account list directly rather than the sync screen.
        LocationActivity list = open(nextStarted(typeSignIn(launcher(), "morgan@example.com", "Password2")));
        PortalServer.expireSessions();
        // The balance is changed on the server after the session ends, so "$70.00" in the second
        // row proves a fresh fetch made after signing in again.
        record("accounts", "customer", "3003").put("currentBalance", 70.0);
        shadowOf(list).clickMenuItem(android.R.id.home);

        returnResult(list, typeSignIn(openForResult(list, LoginActivity.class), "morgan@example.com", "Password2"));
        waitFor(() -> text(AccountJobsTest.row(list, 1), R.id.tv_location_amount).equals("$70.00"));
        // The loading indicator must be hidden once the reload has finished.
        assertFalse(list.findViewById(R.id.nav_loading).isShown());
    }
}
