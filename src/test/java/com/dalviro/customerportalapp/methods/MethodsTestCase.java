package com.dalviro.customerportalapp.methods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;

import java.util.List;
import java.util.Map;

/** What the payment-method and autopay tests do as sam (one account, a VISA and an ECHK saved). */
abstract class MethodsTestCase extends PortalTestCase {

    /** Signs in and opens "Payment methods" from the drawer, as a user does. */
    static MainActivity openMethods() {
        // sam has one account, one VISA and one ECHK.
        MainActivity main = signIn("sam@example.com", "Password1");
        drawer(main, R.id.nav_payment_methods);
        // The list fragment appears before its rows. Waiting for sam's one card gives later counts
        // a known start.
        waitFor(() -> main.findViewById(R.id.frag_payment_methods_cc) != null
                && rows(main, R.id.frag_payment_methods_cc).getChildCount() == 1);
        return main;
    }

    /** Signs in, presses the dashboard's Autopay button and waits for the enrolment. */
    static ManageAutopayActivity openAutopay() {
        ManageAutopayActivity autopay = open(autopayStart());
        // The status stays empty until the enrolment has loaded, as opensBeforeASlowServerAnswers
        // checks.
        waitFor(() -> !text(autopay, R.id.autopay_status).isEmpty());
        return autopay;
    }

    /** Signs in and presses the dashboard's Autopay button. */
    static Intent autopayStart() {
        MainActivity main = signIn("sam@example.com", "Password1");
        View button = main.findViewById(R.id.btn_autopay);
        // The button shows only after the dashboard has loaded, so the click waits for it.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Returns the started intent without opening it, so a caller can hold the server first.
        return nextStarted(main);
    }

    /** The rows of a PaymentMethodContainer (its view takes the id of its fragment tag). */
    static LinearLayout rows(Activity screen, int container) {
        // The container's LinearLayout carries the id of its fragment tag.
        return screen.findViewById(container);
    }

    /** Opens the new-method screen with the screen's "+" button. */
    static NewPaymentMethodActivity startNew(Activity screen) {
        screen.findViewById(R.id.fab_new_payment_method).performClick();
        return openForResult(screen, NewPaymentMethodActivity.class);
    }

    static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Running queued main-thread work means errors checked on the device are set when press
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fillCard(NewPaymentMethodActivity add, String expiry) {
        type(add, R.id.et_payee_name_cc, "Sam Single");
        // This card's number ends in 4444, which PaymentMethodJobsTest looks for.
        type(add, R.id.cc_card_number, "5555 5555 5555 4444");
        type(add, R.id.cc_expiry, expiry);
        type(add, R.id.cc_cvv, "123");
        type(add, R.id.et_zip, "30301");
    }

    /** Chooses "Bank account", then savings, and types the numbers. */
    static void fillBank(NewPaymentMethodActivity add, String account, String confirm) {
        ((Spinner) add.findViewById(R.id.tv_payment_type)).setSelection(1);
        // Lets the type change take effect before the bank fields are checked and filled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.bank_acount).getVisibility());
        type(add, R.id.et_payee_name_ach, "Sam Savings");
        ((Spinner) add.findViewById(R.id.sp_ach_type)).setSelection(1);
        type(add, R.id.et_bank_routing_number, "011000015");
        type(add, R.id.et_bank_account_number, account);
        type(add, R.id.et_bank_account_number_confirm, confirm);
    }

    static List<Map<String, Object>> savedMethods() {
        return (List<Map<String, Object>>) record("users", "email", "sam@example.com").get("paymentMethods");
    }

    static Map<String, Object> samAutopay() {
        // Customer 3001 is sam's one account.
        return (Map<String, Object>) record("accounts", "customer", "3001").get("autopay");
    }
}
