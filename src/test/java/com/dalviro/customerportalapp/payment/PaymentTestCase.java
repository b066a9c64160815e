package com.dalviro.customerportalapp.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Drives the drawer, the lists and the payment steps for the statement and payment jobs. */
abstract class PaymentTestCase extends PortalTestCase {

    static final String SAM = "100200-3001";

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).trim();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks the drawer item and waits for its fragment. Views are not drawn here, so the drawer slides at once. */
    static <T extends Fragment> T drawer(MainActivity main, int item, Class<T> type) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        waitFor(() -> type.isInstance(shown(main)));
        return type.cast(shown(main));
    }

    /** Waits for the fragment's list to hold the given number of rows, and lays them out. */
    static RecyclerView rows(Fragment fragment, int id, int count) {
        RecyclerView list = fragment.requireView().findViewById(id);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** The stand-in's live record of the account. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> account(String name) {
        for (Object a : (List<Object>) PortalServer.state().get("accounts")) {
            Map<String, Object> account = (Map<String, Object>) a;
            if (name.equals(account.get("location") + "-" + account.get("customer"))) return account;
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> payments(String name) {
        return (List<Map<String, Object>>) account(name).get("payments");
    }

    static Map<String, Object> payment(long id, double amount, String date, String status, String confirmation) {
        return new HashMap<>(Map.of("id", id, "amount", amount, "paymentDate", date, "status", status,
                "confirmationNumber", confirmation, "source", "VISA 1111", "paymentMethodId", 11, "autopay", false));
    }

    /** Presses the button that fetches the payment state and opens PaymentActivity on step 1. */
    static PaymentActivity startPayment(Activity from, int button) {
        from.findViewById(button).performClick();
        return open(nextStarted(from));
    }

    /** Picks the first saved card or bank account in SelectPaymentMethodActivity. */
    static void chooseMethod(PaymentActivity pay, boolean bank) {
        View button = pay.findViewById(R.id.btn_select_payment_method);
        // Once a method is chosen, tapping it opens the selector again.
        (button.getVisibility() == View.VISIBLE ? button
                : ((ViewGroup) pay.findViewById(R.id.frag_selected_payment_method)).getChildAt(0)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
        SelectPaymentMethodActivity select = open(request.intent);
        ((PaymentMethodContainer) select.getSupportFragmentManager()
                .findFragmentById(bank ? R.id.frag_payment_methods_ach : R.id.frag_payment_methods_cc))
                .getPaymentMethodContainer().getChildAt(0).performClick();
        shadowOf(pay).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    static void otherAmount(PaymentActivity pay, String amount) {
        pay.findViewById(R.id.rb_other).performClick();
        ((EditText) pay.findViewById(R.id.et_other)).setText(amount);
    }

    /** Presses the step's button and waits for the given step. */
    static void step(PaymentActivity pay, int button, Class<? extends Fragment> next) {
        pay.findViewById(button).performClick();
        waitFor(() -> next.isInstance(shown(pay)));
    }
}
