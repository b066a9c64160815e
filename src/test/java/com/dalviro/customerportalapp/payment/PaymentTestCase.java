package com.dalviro.customerportalapp.payment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The payment steps and sam's payments for the statement and payment jobs. */
abstract class PaymentTestCase extends PortalTestCase {

    /** Sam's payments in the stand-in's live state. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> payments() {
        // The cast is unchecked. It fails here only if "payments" is not a List at all. A wrong
        // element type surfaces later, when a caller reads an entry.
        return (List<Map<String, Object>>) record("accounts", "customer", "3001").get("payments");
    }

    /**
     * Map.of rejects null keys and values, so no argument may be null. This is 8 pairs of Map.of's
     * limit of 10. The HashMap copy lets callers change fields afterwards.
     */
    static Map<String, Object> payment(long id, double amount, String date, String status, String confirmation) {
        return new HashMap<>(Map.of("id", id, "amount", amount, "paymentDate", date, "status", status,
                "confirmationNumber", confirmation, "source", "VISA 1111", "paymentMethodId", 11, "autopay", false));
    }

    /** Presses the button that fetches the payment state and opens PaymentActivity on step 1. */
    static PaymentActivity startPayment(Activity from, int button) {
        // The button must start PaymentActivity. The activity is taken from the intent this click
        // started on from, and is returned as that type.
        from.findViewById(button).performClick();
        return open(nextStarted(from));
    }

    /** Picks the first saved card or bank account in SelectPaymentMethodActivity. */
    static void chooseMethod(PaymentActivity pay, boolean bank) {
        // Only visibility decides the target. When the button is hidden, the selected-method frame
        // needs a child, or getChildAt(0) is null and the click throws.
        View button = pay.findViewById(R.id.btn_select_payment_method);
        // Once a method is chosen, tapping it opens the selector again.
        (button.getVisibility() == View.VISIBLE ? button
                : ((ViewGroup) pay.findViewById(R.id.frag_selected_payment_method)).getChildAt(0)).performClick();
        // The selector opens for a result. Its first card or bank row is tapped, and that row must
        // exist.
        SelectPaymentMethodActivity select = openForResult(pay, SelectPaymentMethodActivity.class);
        ((PaymentMethodContainer) select.getSupportFragmentManager()
                .findFragmentById(bank ? R.id.frag_payment_methods_ach : R.id.frag_payment_methods_cc))
                .getPaymentMethodContainer().getChildAt(0).performClick();
        // Until the result is handed back, pay does not have the chosen method.
        returnResult(pay, select);
    }

    static void otherAmount(PaymentActivity pay, String amount) {
        // The "other" radio is pressed before typing, so the text goes to that option.
        pay.findViewById(R.id.rb_other).performClick();
        type(pay, R.id.et_other, amount);
    }

    /** Presses the step's button and waits for the given step. */
    static void step(PaymentActivity pay, int button, Class<? extends Fragment> next) {
        pay.findViewById(button).performClick();
        // isInstance also matches subclasses of next.
        waitFor(() -> next.isInstance(shown(pay)));
    }
}
