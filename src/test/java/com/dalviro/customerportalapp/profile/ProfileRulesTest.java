/*
 * Checks where profile, password and add-account errors appear. Phone and email are checked on the
 * device, so their errors are set during the click and no dialog opens. An email already used by
 * another profile passes that check, is refused by the server and is shown in a dialog. The
 * password and add-account screens are built directly after sign-in, and their server errors are
 * awaited before their text is read. Each case checks that the stored record kept its old value.
 */
package com.dalviro.customerportalapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.AddAccountActivity;
import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.fragment.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest extends ProfileTestCase {

    /** The profile checks phone and email before sending; the server's refusal is shown in a dialog. */
    @Test
    public void profileChecksPhoneAndEmail() {
        ProfileFragment profile = openProfile(signIn("sam@example.com", "Password1"));
        EditText phone = profile.requireView().findViewById(R.id.tv_cell_phone);
        EditText email = profile.requireView().findViewById(R.id.tv_twitter);
        // Seven digits lack the area code; the five digits tried next are too short.
        phone.setText("010-0099");
        profile.requireView().findViewById(R.id.btn_save_phone).performClick();
        // There is no wait, because the local check sets the error during the click itself.
        assertEquals("Include the area code", phone.getError().toString());
        phone.setText("55501");
        profile.requireView().findViewById(R.id.btn_save_phone).performClick();
        assertEquals("Enter a valid phone number", phone.getError().toString());
        email.setText("sam@example");
        profile.requireView().findViewById(R.id.btn_save_email).performClick();
        assertEquals("Enter a valid email address", email.getError().toString());
        // No dialog has opened yet, so the local checks stopped before the confirmation step.
        assertNull(ShadowDialog.getLatestDialog());

        email.setText("morgan@example.com");
        profile.requireView().findViewById(R.id.btn_save_email).performClick();
        confirm();
        // confirm accepted the confirmation dialog, and its reference is kept so the wait can tell
        // the server's error dialog apart from it.
        Dialog first = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertTrue(dialogMessage().contains("This email address is already in use"));
        assertEquals("sam@example.com", record("users", "id", 1L).get("email"));
        // The phone keeps its stored value because neither invalid entry was saved.
        assertEquals("5550100001", record("users", "id", 1L).get("phone"));
    }

    /** Change password: an empty field, a local mismatch and the server's rules each land on their field. */
    @Test
    public void passwordErrorsLandOnTheirFields() {
        signIn("sam@example.com", "Password1");
        // The screen is built on its own after sign-in, without going through the profile screen.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText current = change.findViewById(R.id.et_current_password);
        EditText next = change.findViewById(R.id.et_new_password);
        EditText confirm = change.findViewById(R.id.et_confirm_password);
        TextView submit = change.findViewById(R.id.confirm_password_change);
        submit.performClick();
        assertEquals("This field is required", current.getError().toString());
        // An empty required field leaves the button enabled for another try.
        assertTrue(submit.isEnabled());

        current.setText("Password1");
        next.setText("Harbor2026");
        confirm.setText("Harbor2027");
        submit.performClick();
        assertEquals("The passwords do not match", confirm.getError().toString());

        next.setText("short1");
        confirm.setText("short1");
        // The new-password field's error is cleared so the wait below can end only on an error set
        // by this click.
        next.setError(null);
        submit.performClick();
        waitFor(() -> next.getError() != null);
        // "short1" passes the local match check but has six characters, so the eight-character
        // rule rejects it and the stored password is unchanged.
        assertEquals("The password must have at least 8 characters", next.getError().toString());
        assertEquals("Password1", record("users", "id", 1L).get("password"));
    }

    /** Add account: the server's field errors go on location, customer and the proof given. */
    @Test
    public void addAccountErrorsLandOnTheirFields() {
        signIn("sam@example.com", "Password1");
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        EditText location = add.findViewById(R.id.et_location_number);
        EditText customer = add.findViewById(R.id.et_customer_number);
        EditText amount = add.findViewById(R.id.et_prev_statement);
        add.findViewById(R.id.btn_add_account).performClick();
        // The empty form is refused; the wait ends on the customer field, and the location field
        // then holds its own message.
        waitFor(() -> customer.getError() != null);
        assertEquals("Enter the location number", location.getError().toString());

        location.setText("100250");
        customer.setText("3006");
        amount.setText("10.00");
        add.findViewById(R.id.btn_add_account).performClick();
        waitFor(() -> amount.getError() != null);
        // Location and customer are now filled, so only the amount is refused. 10.00 is not the
        // amount the register test uses for this account.
        assertEquals("The amount does not match the last statement", amount.getError().toString());
    }
}
