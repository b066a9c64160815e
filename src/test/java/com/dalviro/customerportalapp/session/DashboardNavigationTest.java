/*
 * Checks the main screen after sign-in. It covers the dashboard of a single-account user, a
 * past-due account of the two-account user and a prepay account, then the drawer, the back history
 * and logout. Where a test needs another account state, the server record is changed before
 * sign-in. screen names the fragment shown, and the drawer test compares it with the expected name
 * plus "Fragment".
 */
package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.*;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J6 the dashboard of each demo user's account, J7 the drawer, back and logout. */
@RunWith(RobolectricTestRunner.class)
public class DashboardNavigationTest extends PortalTestCase {

    @Test
    public void dashboardShowsTheAccountAndOpensItsScreens() {
        MainActivity main = signIn("sam@example.com", "Password1");
        // The outage status and the autopay button come from separate loads, so both are awaited
        // before the balances are read.
        waitFor(() -> text(main, R.id.tv_outage_status).equals(main.getString(R.string.subtitle_no_outage))
                && main.findViewById(R.id.btn_autopay).isShown());
        assertEquals("142.37", text(main, R.id.tv_balance).trim());
        assertEquals("2026-12-21", text(main, R.id.tv_payment_due_date));
        assertEquals("$142.37", text(main, R.id.tv_statement_balance));
        assertEquals(View.GONE, main.findViewById(R.id.card_past_due).getVisibility());

        main.findViewById(R.id.btn_make_payment).performClick();
        // The payment screen receives the account state as JSON in the paymentState extra.
        assertTrue(nextStarted(main).getStringExtra("paymentState").contains("\"currentBalance\":142.37"));
        main.findViewById(R.id.btn_view_details).performClick();
        assertEquals(StatementDetailActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.btn_autopay).performClick();
        assertEquals(ManageAutopayActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void pastDueAccountOfTheTwoAccountUser() {
        // Index 0 of the account list is the past-due account with an outage.
        MainActivity main = AccountJobsTest.pick(open(nextStarted(typeSignIn(launcher(), "morgan@example.com", "Password2"))), 0);
        waitFor(() -> text(main, R.id.tv_outage_status).equals(main.getString(R.string.title_outage_detected)));
        assertEquals("96.18", text(main, R.id.tv_balance).trim());
        assertTrue(text(main, R.id.tv_past_due_balance).contains("20.50"));
        assertTrue(text(main, R.id.tv_disconnect_date).contains("2026-12-28"));
        assertEquals("$75.00", text(main, R.id.tv_deposit_balance_amount));
    }

    @Test
    public void prepayAccountThatOwesShowsItsDueDate() {
        // Prepay is set on the record before sign-in, so the dashboard loads with it.
        record("accounts", "customer", "3001").put("prepay", true);
        MainActivity main = signIn("sam@example.com", "Password1");
        waitFor(() -> text(main, R.id.tv_credit_balance).equals(main.getString(R.string.prepay_make_payment_msg)));
        assertEquals("2026-12-21", text(main, R.id.tv_payment_due_date));
    }

    @Test
    public void drawerOpensEveryScreenAndBackWalksTheHistory() {
        MainActivity main = signIn("sam@example.com", "Password1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The account list entry is hidden for a single-account user.
        assertFalse(nav.getMenu().findItem(R.id.nav_locations).isVisible());
        int[] items = {R.id.nav_usage, R.id.nav_statement_history, R.id.nav_payments, R.id.nav_payment_methods,
                R.id.nav_profile, R.id.nav_request_service, R.id.nav_docs, R.id.nav_outage, R.id.nav_about};
        String[] screens = {"Usage", "StatementHistory", "PaymentHistory", "PaymentMethods", "Profile",
                "RequestService", "SharedDocuments", "Outage", "About"};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertEquals(screens[i] + "Fragment", screen(main));
            assertEquals(items[i], nav.getCheckedItem().getItemId());
        }
        // Back walks the history in reverse. With nine screens, the first back shows screens[7]
        // and the last, at i = -1, shows the dashboard.
        for (int i = items.length - 2; i >= -1; i--) {
            main.onBackPressed();
            settle();
            assertEquals((i < 0 ? "Dashboard" : screens[i]) + "Fragment", screen(main));
        }
        // On the dashboard, the first back only warns with a toast; the second back finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_close_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutClearsTheSession() {
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_logout);
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout clears both the user and the session cookie.
        assertNull(User.getInstance());
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());
    }

    static String screen(MainActivity main) {
        return shown(main).getClass().getSimpleName();
    }
}
