package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.*;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import portal.PortalServer;

/** J1 sign in, J2 the follow-ups the server asks for, J3 signing in again on an ended session. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends SessionTestCase {

    @Test
    public void launcherIsTheSignInScreen() {
        Context context = RuntimeEnvironment.getApplication();
        LoginActivity login = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertTrue(login.findViewById(R.id.et_email).isShown());
        assertTrue(login.findViewById(R.id.et_password).isShown());
    }

    @Test
    public void signsInAfterAnEmptyFieldAndAWrongPassword() {
        LoginActivity login = typeSignIn(launcher(), "sam@example.com", "");
        EditText password = login.findViewById(R.id.et_password);
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());

        typeSignIn(login, "sam@example.com", "password1");
        waitFor(() -> "The email or password is incorrect".equals(String.valueOf(password.getError())));
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());

        MainActivity main = signIn("sam@example.com", "Password1");
        assertEquals("100200-3001", User.getInstance().getAccountName());
        assertEquals("Example Municipal Utilities", main.getSharedPreferences("config", 0).getString("name", null));
    }

    @Test
    public void expiredPasswordIsChangedFirst() {
        LoginActivity login = typeSignIn(launcher(), "pat@example.com", "Expired1");
        IntentForResult change = nextForResult(login, ChangePasswordActivity.class);
        assertTrue(change.intent.getBooleanExtra("passwordExpired", false));
        Activity screen = open(change.intent);
        ((EditText) screen.findViewById(R.id.et_current_password)).setText("Expired1");
        ((EditText) screen.findViewById(R.id.et_new_password)).setText("Renewed22");
        ((EditText) screen.findViewById(R.id.et_confirm_password)).setText("Renewed22");
        screen.findViewById(R.id.confirm_password_change).performClick();
        returnResult(login, change, screen);

        assertEquals(SyncActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(false, find("users", "pat@example.com").get("passwordExpired"));
    }

    @Test
    public void reviewsPhoneThenBillDelivery() {
        LoginActivity login = typeSignIn(launcher(), "riley@example.com", "Review123");
        IntentForResult review = nextForResult(login, ReviewActivity.class);
        Activity reviewScreen = open(review.intent);
        waitFor(() -> reviewScreen.findViewById(R.id.btn_confirm).isEnabled());
        ((EditText) reviewScreen.findViewById(R.id.et_phone)).setText("(555) 010-9999");
        reviewScreen.findViewById(R.id.btn_confirm).performClick();
        returnResult(login, review, reviewScreen);

        IntentForResult billing = nextForResult(login, BillingPreferencesActivity.class);
        Activity billingScreen = open(billing.intent);
        billingScreen.findViewById(R.id.rb_email).performClick();
        billingScreen.findViewById(R.id.btn_confirm).performClick();
        returnResult(login, billing, billingScreen);

        assertEquals(SyncActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("5550109999", find("users", "riley@example.com").get("phone"));
        assertEquals("Y", find("accounts", "100240-3005").get("billDeliveryPreference"));
    }

    @Test
    public void endedSessionSignsInAgainAndReloads() {
        Intent main = nextStarted(open(nextStarted(typeSignIn(launcher(), "sam@example.com", "Password1"))));
        PortalServer.expireSessions();
        MainActivity activity = open(main);

        IntentForResult again = nextForResult(activity, LoginActivity.class);
        assertTrue(again.intent.getBooleanExtra("showAsDialog", false));
        LoginActivity dialog = typeSignIn(open(again.intent), "sam@example.com", "Password1");
        returnResult(activity, again, dialog);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        waitFor(() -> text(activity, R.id.tv_balance).equals("142.37"));
    }
}
