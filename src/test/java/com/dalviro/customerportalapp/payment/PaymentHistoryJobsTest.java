/*
 * Makes a payment from the payment-history screen, cancels it, and checks the row's look both
 * right after the cancel and after the history is loaded again. history opens the list through the
 * drawer, struck reads the strike-through flag on a row's amount, and cancel presses a row's
 * cancel button and confirms. PaymentRulesTest imports these three helpers.
 */
package com.dalviro.customerportalapp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.PaymentHistoryFragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep2Fragment;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep3Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryJobsTest extends PaymentTestCase {

    /**
     * count is the number of rows the caller expects the list to hold.
     */
    static RecyclerView history(MainActivity main, int count) {
        drawer(main, R.id.nav_payments, PaymentHistoryFragment.class);
        return rows(main.findViewById(R.id.rv_staged_payments), count);
    }

    static boolean struck(View row) {
        // Masking with STRIKE_THRU_TEXT_FLAG isolates that one bit of the paint flags, and
        // non-zero means the amount is drawn struck through.
        return (((TextView) row.findViewById(R.id.tv_payment_amount)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    static void cancel(View row) {
        row.findViewById(R.id.btn_cancel).performClick();
        confirm();
    }

    @Test
    public void paysFromTheHistoryThenCancelsAndItStaysCancelled() {
        MainActivity main = signIn("sam@example.com", "Password1");
        RecyclerView list = history(main, 2);
        // Row 0 is the seeded scheduled payment and row 1 the processed one.
        assertEquals("2026-11-15", text(list.getChildAt(0), R.id.tv_payment_date));
        assertEquals("Processed", text(list.getChildAt(1), R.id.tv_payment_status));

        // "+": the full balance, which step 1 offers first, from the bank account.
        PaymentActivity pay = startPayment(main, R.id.fab_new_payment);
        // true chooses the bank account, so the new row's source shows the bank account's last
        // digits.
        chooseMethod(pay, true);
        step(pay, R.id.btn_continue, PaymentStep2Fragment.class);
        step(pay, R.id.btn_submit_payment, PaymentStep3Fragment.class);
        pay.findViewById(R.id.btn_done).performClick();

        // Done starts a new main screen, and its history has one more row, with the new payment on
        // top.
        MainActivity again = open(nextStarted(pay));
        View made = history(again, 3).getChildAt(0);
        assertTrue(text(made, R.id.tv_payment_amount).contains("142.37"));
        assertEquals("ECHK 6789", text(made, R.id.tv_source));
        assertEquals("Pending", text(made, R.id.tv_payment_status));

        cancel(made);
        // Right after the cancel the row changes in place: its label reads Cancelled, its amount
        // is struck and its cancel button is gone. The stored record is spelled Canceled.
        waitFor(() -> text(made, R.id.tv_payment_status).equals("Cancelled"));
        assertTrue(struck(made));
        assertEquals(View.GONE, made.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals("Canceled", payments().get(0).get("status"));

        // To the dashboard and back: the list is read again from the stand-in.
        drawer(again, R.id.nav_current_statement, DashboardFragment.class);
        // After reloading, the label shows the stored spelling and the row is still struck, so the
        // look follows the status as well as the cancel action.
        list = history(again, 3);
        assertEquals("Canceled", text(list.getChildAt(0), R.id.tv_payment_status));
        assertTrue(struck(list.getChildAt(0)));
    }
}
