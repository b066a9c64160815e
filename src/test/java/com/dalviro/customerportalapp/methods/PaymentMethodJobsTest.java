/*
 * Runs the payment-methods screen through adding a card, adding a bank account and deleting the
 * card. Each step is checked against both the lists on screen and the methods stored for the user
 * in PortalServer's state. create presses the create button and returns the new-method result to
 * the main screen, whose lists then show the new row.
 */
package com.dalviro.customerportalapp.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J12: the payment methods screen lists, adds (card, bank account) and deletes methods. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodJobsTest extends MethodsTestCase {

    static void create(NewPaymentMethodActivity add, MainActivity main) {
        add.findViewById(R.id.btn_create).performClick();
        returnResult(main, add);
    }

    @Test
    public void addsACardAndABankAccountThenDeletesTheCard() {
        MainActivity main = openMethods();
        // openMethods has already waited for the one seeded card row, and the seeded bank account
        // is the only bank row.
        assertEquals(1, rows(main, R.id.frag_payment_methods_ach).getChildCount());

        NewPaymentMethodActivity card = startNew(main);
        fillCard(card, "12/30");
        create(card, main);
        LinearLayout cards = rows(main, R.id.frag_payment_methods_cc);
        assertEquals(2, cards.getChildCount());
        // The added card is appended as row 1, and its description ends with the last four digits
        // of the typed number.
        assertTrue(text(cards.getChildAt(1), R.id.tv_card_description).endsWith("4444"));

        NewPaymentMethodActivity bank = startNew(main);
        fillBank(bank, "55501234", "55501234");
        create(bank, main);
        assertEquals(2, rows(main, R.id.frag_payment_methods_ach).getChildCount());

        List<Map<String, Object>> saved = savedMethods();
        // Two seeded plus two added methods give four, stored in creation order. The typed expiry
        // 12/30 is stored as 1230, and choosing savings gives the source ESAV.
        assertEquals(4, saved.size());
        assertEquals("MC 1230", saved.get(2).get("source") + " " + saved.get(2).get("expirationDate"));
        assertEquals("ESAV Sam Savings", saved.get(3).get("source") + " " + saved.get(3).get("payeeName"));

        // Deleting goes through the row's overflow menu and a confirm dialog. The toast is awaited
        // because the delete finishes asynchronously.
        cards.getChildAt(1).findViewById(R.id.btn_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete_payment_method, 0);
        confirm();
        waitFor(() -> main.getString(R.string.toast_payment_method_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, savedMethods().size());
        // The added card was the only method with source MC, so none is left after the delete.
        assertTrue(savedMethods().stream().noneMatch(m -> "MC".equals(m.get("source"))));
    }
}
