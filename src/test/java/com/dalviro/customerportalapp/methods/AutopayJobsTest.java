/*
 * Drives the autopay enrolment screen end to end: the screen is started from the dashboard's
 * Autopay button, a payment method is chosen through the picker screen, and each save is checked
 * by its toast and by the autopay record in PortalServer's state. The pick and save helpers hold
 * the shared steps. pick needs the picker to be the next activity started, and save waits first
 * for the button and then for the screen to finish before it reads the toast. The tests cover
 * enrolling, changing the method and days, cancelling, and opening while the server is held up.
 */
package com.dalviro.customerportalapp.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** J13: the dashboard's Autopay button opens the enrolment; enrol, change and cancel it. */
@RunWith(RobolectricTestRunner.class)
public class AutopayJobsTest extends MethodsTestCase {

    /** Opens the picker from the given view and taps the first row of the given section. */
    static void pick(ManageAutopayActivity autopay, View opener, int section) {
        // The click starts the picker for a result, openForResult builds that started activity,
        // and returnResult hands its chosen row back to the autopay screen, so these three steps
        // must keep this order.
        opener.performClick();
        SelectPaymentMethodActivity select = openForResult(autopay, SelectPaymentMethodActivity.class);
        // Row 0 is the first method in the section, and each caller relies on that row being the
        // method it expects.
        rows(select, section).getChildAt(0).performClick();
        returnResult(autopay, select);
    }

    /**
     * Waits for the button to be enabled, because a click on a disabled view does nothing. It then
     * waits for the screen to finish before comparing the latest toast with the update message.
     */
    static void save(ManageAutopayActivity autopay) {
        View save = autopay.findViewById(R.id.btn_save);
        waitFor(save::isEnabled);
        save.performClick();
        waitFor(autopay::isFinishing);
        assertEquals(autopay.getString(R.string.toast_autopay_update), ShadowToast.getTextOfLatestToast());
    }

    /** The screen opens while the server is slow to answer, and shows the enrolment once it does. */
    @Test
    public void opensBeforeASlowServerAnswers() throws InterruptedException {
        Intent start = autopayStart();
        CountDownLatch held = new CountDownLatch(1), answered = new CountDownLatch(1);
        new Thread(() -> {
            // The thread holds the lock on PortalServer.class until answered is counted down or
            // five seconds pass. held lets the test go on only once the lock is taken.
            synchronized (PortalServer.class) {
                held.countDown();
                try {
                    answered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        // Opening only after held fires makes sure the lock is already taken when the screen asks
        // for the enrolment.
        held.await();
        ManageAutopayActivity autopay = open(start);
        // An empty status right after opening shows that the screen came up without waiting for
        // the answer.
        assertEquals("", text(autopay, R.id.autopay_status));
        // Releasing the latch lets the thread leave its synchronized block, after which the status
        // must fill in with the inactive text.
        answered.countDown();
        waitFor(() -> text(autopay, R.id.autopay_status).equals(autopay.getString(R.string.info_autopay_inactive)));
    }

    /**
     * The switch starts off and turning it on shows the terms box. Saving with the terms unticked
     * sets an error on the terms label and keeps the screen open.
     */
    @Test
    public void enrolsWithABankAccountOnceTheTermsAreAccepted() {
        ManageAutopayActivity autopay = openAutopay();
        assertFalse(((Checkable) autopay.findViewById(R.id.switch_autopay)).isChecked());
        autopay.findViewById(R.id.switch_autopay).performClick();
        assertEquals(View.VISIBLE, autopay.findViewById(R.id.terms_check_fragment).getVisibility());

        pick(autopay, autopay.findViewById(R.id.btn_select_payment_method), R.id.frag_payment_methods_ach);
        ((Spinner) autopay.findViewById(R.id.sp_payment_withdrawal_prior_to_due_date)).setSelection(5);
        autopay.findViewById(R.id.btn_save).performClick();
        assertNotNull(((TextView) autopay.findViewById(R.id.tv_accept_terms)).getError());
        assertFalse(autopay.isFinishing());

        ((CheckBox) autopay.findViewById(R.id.checkbox_accept_terms)).setChecked(true);
        save(autopay);
        // The numbers are longs because map equality uses equals, and an Integer 12 would not
        // equal the stored Long 12. Method 12 comes from the first bank row and 5 from spinner
        // position 5.
        assertEquals(Map.of("active", true, "paymentMethodId", 12L, "autopayDaysPrior", 5L), samAutopay());
    }

    @Test
    public void changesTheMethodAndDaysThenCancels() {
        // Seeds an active enrolment before opening, so the screen must show the switch on, one
        // selected-method row and spinner position 3 for 3 days.
        samAutopay().putAll(Map.of("active", true, "paymentMethodId", 12L, "autopayDaysPrior", 3L));
        ManageAutopayActivity autopay = openAutopay();
        assertTrue(((Checkable) autopay.findViewById(R.id.switch_autopay)).isChecked());
        LinearLayout selected = autopay.findViewById(R.id.frag_selected_payment_method);
        waitFor(() -> selected.getChildCount() == 1);
        assertTrue(text(selected, R.id.tv_card_description).endsWith("6789"));
        Spinner days = autopay.findViewById(R.id.sp_payment_withdrawal_prior_to_due_date);
        assertEquals(3, days.getSelectedItemPosition());

        // Tapping the selected-method row reopens the picker. The first card row is method 11, so
        // after saving with position 2 the record holds 11 and 2 days.
        pick(autopay, selected.getChildAt(0), R.id.frag_payment_methods_cc);
        days.setSelection(2);
        save(autopay);
        assertEquals(Map.of("active", true, "paymentMethodId", 11L, "autopayDaysPrior", 2L), samAutopay());

        // A fresh screen reads the saved enrolment again. Once its status is filled, turning the
        // switch off and saving leaves active false.
        ManageAutopayActivity again = open(new Intent(autopay, ManageAutopayActivity.class));
        waitFor(() -> !text(again, R.id.autopay_status).isEmpty());
        again.findViewById(R.id.switch_autopay).performClick();
        save(again);
        assertEquals(false, samAutopay().get("active"));
    }
}
