/*
 * Tests the rules of the payment flow: step one's amount checks against the chosen method's
 * limits, the refusal shown on step two once the account is on autopay, and the exact map the view
 * model sends in any locale. It also checks the ISO date from the date picker under a Persian
 * locale, and how history rows bind and rebind for each status. Extra payments are seeded into
 * PortalServer's state before signing in because the screens read that state when they load. The
 * history helpers come from PaymentHistoryJobsTest.
 */
package com.dalviro.customerportalapp.payment;

import static com.dalviro.customerportalapp.payment.PaymentHistoryJobsTest.cancel;
import static com.dalviro.customerportalapp.payment.PaymentHistoryJobsTest.history;
import static com.dalviro.customerportalapp.payment.PaymentHistoryJobsTest.struck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.fragment.payment.PaymentStep2Fragment;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Step 1's checks, the refusal on step 2, the submitted form and the history's rows. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest extends PaymentTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void stepOneChecksTheAmountAgainstTheMethodsLimitsAndStepTwoShowsARefusal() {
        // This month's card payments leave $20.00 of the $3000.00 card allowance.
        payments().add(payment(9001, 2980.0, LocalDate.now().toString(), "Pending", "PQ1234XYZ9"));
        MainActivity main = signIn("sam@example.com", "Password1");
        PaymentActivity pay = startPayment(main, R.id.btn_make_payment);
        Button cont = pay.findViewById(R.id.btn_continue);

        // With no method chosen, continuing shows a toast before any amount is checked.
        otherAmount(pay, "10");
        cont.performClick();
        assertEquals("Payment information is missing", ShadowToast.getTextOfLatestToast());
        chooseMethod(pay, false);
        // 0.50 is below the $1.00 minimum for the card.
        otherAmount(pay, "0.50");
        cont.performClick();
        assertEquals("The amount must be at least $1.00.", dialogMessage().trim());
        // 25 is over the $20.00 left, which is the $3000.00 allowance minus the seeded $2980.00
        // pending card payment.
        otherAmount(pay, "25");
        cont.performClick();
        assertEquals("The amount cannot be more than $20.00.", dialogMessage().trim());

        // A bank account has its own, higher maximum and no monthly limit.
        chooseMethod(pay, true);
        // 2600 passes for the bank account even though it is far over the card's remaining 20, and
        // step 2 shows it with a grouping comma.
        otherAmount(pay, "2600");
        step(pay, R.id.btn_continue, PaymentStep2Fragment.class);
        assertTrue(text(pay, R.id.tv_payment_amount).contains("2,600.00"));

        // Meanwhile the account was put on autopay on the web site.
        ((Map<String, Object>) record("accounts", "customer", "3001").get("autopay")).put("active", true);
        // Autopay is switched on in the record after step 2 loaded, so the refusal comes from the
        // submit itself. The button is enabled again once the answer is handled.
        pay.findViewById(R.id.btn_submit_payment).performClick();
        waitFor(() -> pay.findViewById(R.id.btn_submit_payment).isEnabled());
        assertEquals("This account is paid by autopay", dialogMessage().trim());
        assertTrue(shown(pay) instanceof PaymentStep2Fragment);
        // Three payments means the two seeded ones plus the one added here, so the refused submit
        // stored nothing.
        assertEquals(3, payments().size());
    }

    @Test
    public void paymentMapIsTheFormTheStandInReadsInAnyLocale() {
        // German uses a comma as its decimal separator. The old locale is restored in finally so
        // later tests run unchanged.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            PaymentViewModel model = new PaymentViewModel();
            model.setPaymentState(new PaymentState());
            model.getPaymentState().setAuthorizationCode("AUTH42");
            model.setPaymentData(new NewPaymentModel());
            model.getPaymentData().setPaymentMethod(new PaymentMethod());
            model.getPaymentData().getPaymentMethod().setId(12);
            model.getPaymentData().setPaymentDate("2026-12-14");
            model.getPaymentData().setAmount(1234.5);
            // 1234.5 must come out as "1234.50", with a dot, two decimals and no grouping, even
            // under German. An unset email and phone go out as empty strings.
            assertEquals(Map.of("paymentMethodId", "12", "paymentDate", "2026-12-14", "amount", "1234.50", "email", "",
                    "phone", "", "authorizationCode", "AUTH42", "apiClient", "NEXUS_ANDROID", "depositId", "null"),
                    model.getPaymentMap());
            model.getPaymentData().setDepositId(7L);
            // Once set, depositId is sent as its plain number.
            assertEquals("7", model.getPaymentMap().get("depositId"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void paymentDateIsIsoInAnyLocale() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        // inPersian runs the block under a Persian locale and returns its result, so both the
        // default date and the picked date are read while that locale is active.
        PaymentViewModel model = inPersian(() -> {
            PaymentActivity pay = startPayment(main, R.id.btn_make_payment);
            PaymentViewModel inPay = new ViewModelProvider(pay).get(PaymentViewModel.class);
            assertEquals(LocalDate.now().toString(), inPay.getPaymentData().getPaymentDate());
            pay.findViewById(R.id.et_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // updateDate takes a zero-based month, so 0 is January and the stored month must be
            // 01.
            picker.updateDate(2027, 0, 5);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            return inPay;
        });
        assertEquals("2027-01-05", model.getPaymentData().getPaymentDate());
    }

    /** A holder rebound while a cancel is out, or after it, shows the row it is bound to. */
    @Test
    @SuppressWarnings("unchecked")
    public void historyRowsKeepTheirLookWhenHoldersAreRebound() {
        // Three pending rows are added after the two seeded ones. The one at index 4 then loses
        // its status, so binding must cope with a missing status.
        payments().add(payment(9004, 20.0, "2026-12-30", "Pending", "PA1"));
        payments().add(payment(9005, 30.0, "2026-12-29", "Pending", "PB2222CCCC"));
        payments().add(payment(9006, 40.0, "2026-11-01", "Pending", "PD3333EEEE"));
        payments().get(4).put("status", null);
        RecyclerView list = history(signIn("sam@example.com", "Password1"), 5);
        View row = list.getChildAt(0);
        assertEquals("PA1", text(row, R.id.tv_confirmation_number));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);

        // The cancel goes out for position 0, but the holder is rebound to position 1 before
        // finishRequests and settle deliver the answer. The row must keep position 1's Pending
        // look, show the cancelled look when bound back to 0, and drop the strike again for 1.
        cancel(row);
        adapter.onBindViewHolder(holder, 1);
        finishRequests();
        settle();
        assertEquals("Pending", text(row, R.id.tv_payment_status));
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, row.findViewById(R.id.btn_cancel).getVisibility());
        assertTrue(struck(row));
        adapter.onBindViewHolder(holder, 1);
        assertFalse(struck(row));
    }

    @Test
    public void historyShowsEachStatusAndKeepsARowWhoseCancelIsRefused() {
        // Dated five days ahead, this payment is pending and cancellable. Its ten-character
        // confirmation number is shown split over two lines after six characters.
        Map<String, Object> pending = payment(9002, 20.0, LocalDate.now().plusDays(5).toString(), "Pending", "PZ9Y8X7W6V");
        payments().add(pending);
        payments().add(payment(9003, 20.0, "2026-11-16", "Failure", "PF1111AAAA"));
        RecyclerView list = history(signIn("sam@example.com", "Password1"), 4);
        View future = list.getChildAt(0), failed = list.getChildAt(1);
        assertEquals("PZ9Y8X\n7W6V", text(future, R.id.tv_confirmation_number));
        assertEquals(View.VISIBLE, future.findViewById(R.id.btn_cancel).getVisibility());
        // A Failure row is struck just like a cancelled one, while the seeded row at position 2 is
        // not.
        assertEquals("Failure", text(failed, R.id.tv_payment_status));
        assertTrue(struck(failed));
        assertFalse(struck(list.getChildAt(2)));

        // Cancelled meanwhile on the web site: the stand-in refuses and the row stays as it was.
        pending.put("status", "Canceled");
        // The record was already Canceled, so the cancel is refused with HTTP 400. The toast shows
        // the code and reason, and the row keeps Pending.
        cancel(future);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("400: Bad Request", ShadowToast.getTextOfLatestToast());
        assertEquals("Pending", text(future, R.id.tv_payment_status));
    }
}
