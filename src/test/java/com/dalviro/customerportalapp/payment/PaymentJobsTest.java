/*
 * Makes a card payment from the dashboard and checks that a fresh dashboard later counts it as
 * pending. A second test checks that recreating the payment screen on step one keeps the step and
 * the typed amount. The first test walks through the statement detail, amount, method, review and
 * submit, then compares the record written to PortalServer's state with the confirmation screen.
 */
package com.dalviro.customerportalapp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.view.View;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep2Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep3Fragment;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends PaymentTestCase {

    @Test
    public void paysFromTheDashboardAndTheDashboardShowsItPending() {
        MainActivity main = signIn("sam@example.com", "Password1");
        PaymentActivity pay = startPayment(main, R.id.btn_make_payment);
        // Step 1 shows the latest statement as it came with the payment state, PDF included.
        pay.findViewById(R.id.btn_statement_details).performClick();
        // The statement opens as a separate activity, so pay stays usable for the steps that
        // follow.
        StatementDetailActivity statement = open(nextStarted(pay));
        assertTrue(text(statement, R.id.tv_statement_total).endsWith("142.37"));
        assertEquals(View.VISIBLE, statement.findViewById(R.id.fab_download_pdf).getVisibility());

        otherAmount(pay, "50.00");
        // false chooses the card, whose last digits 1111 must appear on step 2.
        chooseMethod(pay, false);
        step(pay, R.id.btn_continue, PaymentStep2Fragment.class);
        assertTrue(text(pay, R.id.tv_payment_amount).contains("50.00"));
        assertTrue(text(pay, R.id.tv_payment_method).contains("1111"));

        step(pay, R.id.btn_submit_payment, PaymentStep3Fragment.class);
        // The test expects the new payment at index 0 of the stored payments.
        Map<String, Object> made = payments().get(0);
        assertEquals("Pending", made.get("status"));
        // The stored amount is a Double, so it is compared within a tolerance.
        assertEquals(50.0, (Double) made.get("amount"), 0.001);
        // With no date picked, the payment date is today in ISO form.
        assertEquals(LocalDate.now().toString(), made.get("paymentDate"));
        assertTrue(text(pay, R.id.tv_confirmation_number).contains((String) made.get("confirmationNumber")));
        // The confirmation joins the formatted amount with the method's type and last digits.
        assertTrue(text(pay, R.id.tv_confirmation_text).contains("$50.00 from VISA 1111"));

        // Done opens a fresh main screen, whose dashboard counts the payment as pending.
        pay.findViewById(R.id.btn_done).performClick();
        MainActivity again = open(nextStarted(pay));
        // The pending line becomes visible only once the dashboard has loaded, so the test waits
        // before reading it.
        waitFor(() -> again.findViewById(R.id.tv_pending_payments).getVisibility() == View.VISIBLE);
        assertTrue(text(again, R.id.tv_pending_payments).contains("50.00"));
    }

    /** Turned on step 1, the payment screen keeps its step and the amount typed. */
    @Test
    public void turningKeepsTheStepAndTheAmount() {
        MainActivity main = signIn("sam@example.com", "Password1");
        main.findViewById(R.id.btn_make_payment).performClick();
        // buildActivity with setup drives the screen through its start-up using the intent the
        // button sent, and keeps a controller that can recreate it later.
        ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, nextStarted(main)).setup();
        otherAmount(screen.get(), "50.00");

        // recreate rebuilds the activity as a configuration change such as rotation would. settle
        // lets pending work run before the step and the field are read.
        PaymentActivity pay = screen.recreate().get();
        settle();
        assertEquals(1, pay.getCurrentStep());
        assertEquals("50.00", text(pay, R.id.et_other));
    }
}
