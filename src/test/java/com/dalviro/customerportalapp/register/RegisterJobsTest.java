/*
 * Runs registration through RegisterActivity's three steps. verify fills step 1 and picks the
 * verification method by matching its label in the spinner. createProfile fills step 2 with a
 * fixed name, phone and password and a given confirmation. Progress is followed by which step
 * fragment is shown, and results are read from the stored user records. One test recreates the
 * activity mid-step; the other registers two users by different proofs and signs the second one
 * in.
 */
package com.dalviro.customerportalapp.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.RegisterActivity;
import com.dalviro.customerportalapp.fragment.register.RegisterStep2Fragment;
import com.dalviro.customerportalapp.fragment.register.RegisterStep3Fragment;
import com.dalviro.customerportalapp.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J19: registering from the launcher's link through the three steps, then signing in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends PortalTestCase {

    /** Opens RegisterActivity from the launcher's register link and waits for step 1's settings. */
    static RegisterActivity openRegister() {
        RegisterActivity register = open(LoginHelpJobsTest.follow(R.id.btn_register, RegisterActivity.class));
        // verify clicks continue without checking it, so this wait is the only readiness check
        // before typing.
        waitFor(() -> register.findViewById(R.id.btn_continue).isEnabled());
        return register;
    }

    /** Step 1: the account and the proof of the method chosen by its label. */
    static void verify(RegisterActivity register, String location, String customer, int method, int layout, int field, String proof) {
        type(register, R.id.et_location_number, location);
        type(register, R.id.et_customer_number, customer);
        Spinner spinner = register.findViewById(R.id.sp_verification_method);
        // Labels are compared, not positions, so spinner order doesn't matter. If no label
        // matches, the selection stays and the visibility assertion fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (register.getString(method).contentEquals((CharSequence) spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Idling the main looper runs the spinner's selection callback, which shows the proof
        // layout checked next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, register.findViewById(layout).getVisibility());
        type(register, field, proof);
        register.findViewById(R.id.btn_continue).performClick();
    }

    /** Step 2: the profile's fields, the terms accepted, continue. */
    static void createProfile(RegisterActivity register, String email, String password2) {
        type(register, R.id.et_name, "New Customer");
        type(register, R.id.et_email, email);
        type(register, R.id.et_cell_phone, "5550100077");
        type(register, R.id.et_password, "Welcome12");
        // The password is always "Welcome12", so any other password2 triggers the mismatch error.
        type(register, R.id.et_confirm_password, password2);
        // A click toggles the checkbox, so this relies on the terms starting unaccepted.
        register.findViewById(R.id.checkbox_accept_terms).performClick();
        register.findViewById(R.id.btn_continue).performClick();
    }

    /** Turning the screen midway through a step keeps that step and what was typed in it. */
    @Test
    public void turningKeepsTheStepAndItsEntries() {
        // Built from the intent the register link starts, so recreate rebuilds the activity with
        // that same intent.
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class,
                LoginHelpJobsTest.follow(R.id.btn_register, RegisterActivity.class)).setup();
        waitFor(() -> screen.get().findViewById(R.id.btn_continue).isEnabled());
        verify(screen.get(), "100250", "3006", R.string.select_prev_statement, R.id.layout_prev_statement, R.id.et_prev_statement, "64.20");
        waitFor(() -> shown(screen.get()) instanceof RegisterStep2Fragment);
        type(screen.get(), R.id.et_name, "New Customer");

        // recreate destroys and rebuilds the activity as turning the screen does, so step 2 and
        // the typed name must come back from saved state.
        RegisterActivity register = screen.recreate().get();
        assertEquals(2, register.getCurrentStep());
        assertEquals("New Customer", text(register, R.id.et_name));
    }

    @Test
    public void registersTwoAccountsAndSignsIn() {
        // By the last statement's amount, then resending the activation mail at step 3.
        RegisterActivity first = openRegister();
        verify(first, "100250", "3006", R.string.select_prev_statement, R.id.layout_prev_statement, R.id.et_prev_statement, "64.20");
        waitFor(() -> shown(first) instanceof RegisterStep2Fragment);
        createProfile(first, "casey@example.com", "Welcome12");
        waitFor(() -> shown(first) instanceof RegisterStep3Fragment);
        assertTrue(text(first, R.id.tv_activation_email).contains("casey@example.com"));
        first.findViewById(R.id.btn_resend_email).performClick();
        confirm();
        // Two stored emails after the resend show that one mail went out before it.
        waitFor(() -> list("emails").size() == 2);
        assertEquals(first.getString(R.string.toast_email_resent), ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.btn_continue).performClick();
        // Continue at step 3 finishes the activity during the click, with no wait.
        assertTrue(first.isFinishing());
        // The new user is linked only to the account verified at step 1.
        assertEquals(List.of("100250-3006"), record("users", "email", "casey@example.com").get("accounts"));

        // A second account by the phone number on file, with the passwords mistyped once.
        RegisterActivity second = openRegister();
        verify(second, "100260", "3007", R.string.select_phone_number, R.id.layout_phone_number, R.id.et_phone_number, "5550100007");
        waitFor(() -> shown(second) instanceof RegisterStep2Fragment);
        createProfile(second, "jordan@example.com", "Welcome13");
        TextView confirm = second.findViewById(R.id.et_confirm_password);
        // The mismatch is caught on the device: the error is set without waiting, and no user
        // record exists yet.
        assertEquals(second.getString(R.string.error_password_no_match), String.valueOf(confirm.getError()));
        assertNull(record("users", "email", "jordan@example.com"));
        type(second, R.id.et_confirm_password, "Welcome12");
        second.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> shown(second) instanceof RegisterStep3Fragment);
        // The stored phone is the one typed at step 2, not the phone given as proof at step 1.
        assertEquals("5550100077", record("users", "email", "jordan@example.com").get("phone"));

        // The new user signs in with the password chosen at step 2.
        signIn("jordan@example.com", "Welcome12");
        assertEquals("New Customer", User.getInstance().getName());
    }
}
