/*
 * Checks registration's building blocks on their own and through the register screen. The e-mail
 * validator, the phone validators and the phone formatters are called directly. Step 1's choice of
 * verification methods and each server refusal are then checked on the screen. The flow tests
 * drive the screen with the verify and createProfile helpers of the register job tests, and they
 * change the fake server's state before the screen is opened. Server errors arrive later than the
 * tap, so each one is awaited rather than asserted straight after the click.
 */
package com.dalviro.customerportalapp.register;

import static com.dalviro.customerportalapp.register.RegisterJobsTest.createProfile;
import static com.dalviro.customerportalapp.register.RegisterJobsTest.openRegister;
import static com.dalviro.customerportalapp.register.RegisterJobsTest.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.RegisterActivity;
import com.dalviro.customerportalapp.fragment.register.RegisterStep2Fragment;
import com.dalviro.customerportalapp.text.format.PhoneFormatter;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

/** The rules registration rests on: e-mail and phone checks, step 1's methods and the servers' field errors. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRulesTest extends PortalTestCase {

    @Test
    public void emailValidatorWantsAWholeAddress() {
        EmailValidator validator = new EmailValidator();
        // A plus tag and nested subdomains are accepted. The rejected cases in turn have no dot in
        // the domain, a one-letter top-level label, a domain label that starts with a hyphen, or a
        // space; null must return false rather than throw.
        assertTrue(validator.isValid("jane.doe+bills@mail.example.com"));
        assertFalse(validator.isValid("jane@example"));
        assertFalse(validator.isValid("jane@example.c"));
        assertFalse(validator.isValid("jane@-example.com"));
        assertFalse(validator.isValid("my jane@example.com"));
        assertFalse(validator.isValid(null));
    }

    @Test
    public void phoneFormsRoundTripAndValidate() {
        PhoneFormatter pretty = new PhoneFormatter();
        RawPhoneFormatter raw = new RawPhoneFormatter();
        // Ten digits get the area code in parentheses. Fifteen digits split into a leading 1, ten
        // digits and a four-digit extension. Seven digits come back as given. The raw formatter
        // strips the pretty form back to its digits and turns null into an empty string.
        assertEquals("(555) 010-0006", pretty.format("5550100006"));
        assertEquals("+1 (555) 010-0006, ext. 1234", pretty.format("155501000061234"));
        assertEquals("0100006", pretty.format("0100006"));
        assertEquals("15550100006", raw.format(pretty.format("15550100006")));
        assertEquals("", raw.format(null));

        // In the area-code mode, the parenthesised form and the form led by 1 with a # extension
        // pass. The plain dashed ten-digit form and a seven-digit number fail. The seven-digit
        // number passes only in the mode without an area code.
        PhoneValidator withArea = new PhoneValidator(PhoneValidator.WITH_AREA_CODE);
        PhoneValidator withoutArea = new PhoneValidator(PhoneValidator.WITHOUT_AREA_CODE);
        assertTrue(withArea.isValid("(555) 010-0006"));
        assertTrue(withArea.isValid("1 555-010-0006#12"));
        assertFalse(withArea.isValid("555-010-0006"));
        assertFalse(withArea.isValid("010-0006"));
        assertTrue(withoutArea.isValid("010-0006"));
        assertFalse(new PhoneValidator(2).isValid("(555) 010-0006"));
    }

    @Test
    public void stepOneOffersTheAllowedMethodsAndShowsTheServersErrors() {
        // The settings are changed on the server before openRegister, so the screen sees them when
        // it loads. With statement amount and phone number turned off, the spinner keeps one
        // method.
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) PortalServer.state().get("registration");
        settings.put("allowStatementAmount", false);
        settings.put("allowPhoneNumber", false);
        RegisterActivity register = openRegister();
        Spinner spinner = register.findViewById(R.id.sp_verification_method);
        assertEquals(1, spinner.getCount());
        // Idling the main looper runs the posted UI work; only after that is the statement-amount
        // layout read, and it is hidden.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, register.findViewById(R.id.layout_prev_statement).getVisibility());

        TextView customer = register.findViewById(R.id.et_customer_number);
        // An unknown account is refused on the customer number field rather than in a dialog.
        verify(register, "100250", "9999", R.string.select_ssn_last_four, R.id.layout_ssn, R.id.et_ssn, "4321");
        waitFor(() -> customer.getError() != null);
        assertEquals("No account matches this location and customer number", customer.getError().toString());

        // An account that already has a profile.
        customer.setError(null);
        // The previous error was cleared just above, so the wait can only pass once this new
        // refusal arrives.
        verify(register, "100200", "3001", R.string.select_ssn_last_four, R.id.layout_ssn, R.id.et_ssn, "1234");
        waitFor(() -> customer.getError() != null);
        assertEquals("This account already has a profile", customer.getError().toString());

        // A wrong proof has no field here, so it comes in a dialog.
        verify(register, "100250", "3006", R.string.select_ssn_last_four, R.id.layout_ssn, R.id.et_ssn, "0000");
        // No reset of the field error is needed here, because the wait watches the dialog text.
        // Afterwards the continue button stays enabled so the user can try again.
        waitFor(() -> dialogMessage().length() > 0);
        assertEquals("The last 4 digits of the SSN do not match our records", dialogMessage());
        assertTrue(register.findViewById(R.id.btn_continue).isEnabled());
    }

    @Test
    public void stepTwoChecksThePhoneAndTheServerRefusesATakenEmail() {
        RegisterActivity register = openRegister();
        // A matching account and proof move the screen on to step 2.
        verify(register, "100250", "3006", R.string.select_ssn_last_four, R.id.layout_ssn, R.id.et_ssn, "4321");
        waitFor(() -> shown(register) instanceof RegisterStep2Fragment);

        // The server reports the taken address as an error on the e-mail field.
        createProfile(register, "sam@example.com", "Welcome12");
        TextView email = register.findViewById(R.id.et_email);
        waitFor(() -> email.getError() != null);
        assertEquals("This email address is already registered", email.getError().toString());

        TextView phone = register.findViewById(R.id.et_cell_phone);
        // The missing area code, unlike the server errors, is reported on the click itself with no
        // wait. String.valueOf keeps the comparison from throwing if the field has no error.
        type(register, R.id.et_cell_phone, "010-0006");
        register.findViewById(R.id.btn_continue).performClick();
        assertEquals(register.getString(R.string.error_no_area_code), String.valueOf(phone.getError()));
    }
}
