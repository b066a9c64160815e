/*
 * Checks the rules under the payment-method and autopay flows: per-field validation on the
 * new-method form, the url-encoded request body, and the autopay source limit together with its
 * need for a method. The screen tests run against PortalServer's state through the MethodsTestCase
 * helpers, and after each refused attempt they check that nothing was stored. The encoding test
 * needs no server and writes into an in-memory connection.
 */
package com.dalviro.customerportalapp.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.request.FormUrlEncodedRequest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Rules the payment-method and autopay jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MethodRulesTest extends MethodsTestCase {

    /**
     * String.valueOf turns a missing error into the text "null", so a failed comparison reports a
     * value instead of throwing a NullPointerException.
     */
    static String errorOf(NewPaymentMethodActivity add, int field) {
        return String.valueOf(((TextView) add.findViewById(field)).getError());
    }

    /** Each mistake marks its field (locally, or from the stand-in's answer) and saves nothing. */
    @Test
    public void anExpiredCardAndOtherMistakesAreShownOnTheirField() {
        NewPaymentMethodActivity card = startNew(openMethods());
        // The past expiry is checked right after press, without waitFor, so this error and its
        // dialog come from a check on the form itself.
        fillCard(card, "01/20");
        press(card, R.id.btn_create);
        assertEquals(card.getString(R.string.error_invalid_expiration), errorOf(card, R.id.cc_expiry));
        assertNotNull(ShadowDialog.getLatestDialog());

        fillCard(card, "12/30");
        // Only the last digit differs from the valid number typed next, which breaks the card
        // number's check digit.
        type(card, R.id.cc_card_number, "4111 1111 1111 1112");
        press(card, R.id.btn_create);
        assertEquals(card.getString(R.string.error_invalid_card), errorOf(card, R.id.cc_card_number));

        type(card, R.id.cc_card_number, "4111 1111 1111 1111");
        // These errors need waitFor, so unlike the ones above they appear only after an
        // asynchronous answer is handled.
        type(card, R.id.et_payee_name_cc, "");
        press(card, R.id.btn_create);
        waitFor(() -> ((TextView) card.findViewById(R.id.et_payee_name_cc)).getError() != null);
        assertEquals(card.getString(R.string.error_field_required), errorOf(card, R.id.et_payee_name_cc));

        type(card, R.id.et_payee_name_cc, "Sam Single");
        type(card, R.id.et_zip, "123");
        press(card, R.id.btn_create);
        waitFor(() -> ((TextView) card.findViewById(R.id.et_zip)).getError() != null);
        // The ZIP message is compared as literal text rather than as a string resource.
        assertEquals("Enter a valid ZIP code", errorOf(card, R.id.et_zip));
        assertFalse(card.isFinishing());

        // A second screen built from the same intent gives the bank checks a clean form, free of
        // the card screen's typed values and errors.
        NewPaymentMethodActivity bank = open(new Intent(card.getIntent()));
        // The confirmation swaps the last two digits, so the mismatch error lands on the confirm
        // field.
        fillBank(bank, "55501234", "55501243");
        press(bank, R.id.btn_create);
        assertEquals(bank.getString(R.string.error_bank_accounts_must_match), errorOf(bank, R.id.et_bank_account_number_confirm));
        type(bank, R.id.et_bank_account_number_confirm, "55501234");
        type(bank, R.id.et_bank_routing_number, "");
        press(bank, R.id.btn_create);
        assertEquals(bank.getString(R.string.error_invalid_routing), errorOf(bank, R.id.et_bank_routing_number));
        // Only the user's two seeded methods remain, so none of the refused attempts stored
        // anything.
        assertEquals(2, savedMethods().size());
    }

    /** The form body is url-encoded in map order, and a null value goes out empty. */
    @Test
    public void formEncodingSendsNullValuesEmpty() throws Exception {
        // LinkedHashMap keeps insertion order, which the expected body depends on. A HashMap could
        // reorder the pairs.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("active", "false");
        form.put("paymentMethodId", null);
        // The value mixes a space, '&', '=' and a non-ASCII letter. The space becomes '+', '&' and
        // '=' are percent-escaped, and é becomes its two UTF-8 bytes %C3%A9.
        form.put("payee name", "Sam & Co=1 é");
        URL url = new URL("https://customer.portal.example/api");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The anonymous connection opens no socket: connect does nothing and the output stream is
        // the in-memory buffer, so whatever doOutput writes can be read back.
        HttpURLConnection connection = new HttpURLConnection(url) {
            @Override public OutputStream getOutputStream() { return body; }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        // The instance initializer of an anonymous subclass calls doOutput during construction, so
        // the body is written with no real request.
        new FormUrlEncodedRequest(HttpRequestMethod.POST, url, form, null) {
            {
                doOutput(connection);
            }
        };
        // The null paymentMethodId comes out as the key followed by '=' and nothing.
        assertEquals("active=false&paymentMethodId=&payee+name=Sam+%26+Co%3D1+%C3%A9", body.toString("UTF-8"));
        // The content type is read back from the connection, so doOutput must set it as well as
        // write the body.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", connection.getRequestProperty("Content-Type"));
    }

    /** A bank-only autopay lists only bank accounts, and switching on needs a method. */
    @Test
    public void autopayFormKeepsToItsSourceAndNeedsAMethod() {
        ((Map<String, Object>) PortalServer.state().get("paymentSettings")).put("autopaySource", "BANK_ACCOUNTS_ONLY");
        // The source was set to bank-only before opening, so the notice names bank accounts and
        // the picker lists no card rows and the one saved bank row.
        ManageAutopayActivity autopay = openAutopay();
        assertEquals(autopay.getString(R.string.info_autopay_source_ach), text(autopay, R.id.tv_autopay_source));

        autopay.findViewById(R.id.btn_select_payment_method).performClick();
        SelectPaymentMethodActivity select = openForResult(autopay, SelectPaymentMethodActivity.class);
        assertEquals(0, rows(select, R.id.frag_payment_methods_cc).getChildCount());
        assertEquals(1, rows(select, R.id.frag_payment_methods_ach).getChildCount());
        // Backing out of the picker returns no method, so the form still has none when the switch
        // is turned on.
        select.onBackPressed();

        autopay.findViewById(R.id.switch_autopay).performClick();
        ((CheckBox) autopay.findViewById(R.id.checkbox_accept_terms)).setChecked(true);
        // With the terms accepted but no method chosen, save shows a dialog instead of finishing,
        // and the stored record stays inactive.
        autopay.findViewById(R.id.btn_save).performClick();
        assertEquals(autopay.getString(R.string.error_autopay_payment_method_required), dialogMessage());
        assertFalse(autopay.isFinishing());
        assertEquals(false, samAutopay().get("active"));
    }
}
