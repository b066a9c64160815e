/*
 * Three profile jobs for the two-account user. The first edits the name, phone, SMS switch and
 * email, each with its own save button, and checks that the drawer follows the new name; it then
 * reads all four values from the stored user record. The second changes the password after one
 * wrong attempt and proves the new one by signing in from the launcher. The third deactivates the
 * profile, checks that the session is gone and that sign-in is refused afterwards. save resets the
 * toast before each click so an earlier toast can't end its wait.
 */
package com.dalviro.customerportalapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.activity.DeactivateProfileActivity;
import com.dalviro.customerportalapp.activity.LocationActivity;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.fragment.ProfileFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends ProfileTestCase {

    /** J14: the profile shows the stand-in's values and saves each change; the drawer follows the name. */
    @Test
    public void updatesTheProfile() {
        MainActivity main = signInMorgan();
        ProfileFragment profile = openProfile(main);
        EditText name = profile.requireView().findViewById(R.id.tv_name);
        // The email field's id is tv_twitter; the email value asserted below confirms which field
        // it is.
        EditText email = profile.requireView().findViewById(R.id.tv_twitter);
        EditText phone = profile.requireView().findViewById(R.id.tv_cell_phone);
        assertEquals("Morgan Multi", name.getText().toString());
        assertEquals("morgan@example.com", email.getText().toString());

        name.setText("Morgan Moss");
        save(profile, R.id.btn_save_name);
        // The drawer header shows the new name right after the save.
        assertEquals("Morgan Moss", text(main, R.id.tv_nav_username));

        // The phone is typed formatted, but the record below holds only its ten digits.
        phone.setText("(555) 010-0099");
        save(profile, R.id.btn_save_phone);

        // One click toggles the switch, and the record below shows it saved as true.
        profile.requireView().findViewById(R.id.switch_sms).performClick();
        save(profile, R.id.btn_save_notifications);

        email.setText("morgan.moss@example.com");
        // Saving the email goes through a confirmation dialog, so save can't be used here; the
        // toast is reset by hand for the same reason.
        ShadowToast.reset();
        profile.requireView().findViewById(R.id.btn_save_email).performClick();
        confirm();
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        // The in-memory user is updated as well as the stored record.
        assertEquals("morgan.moss@example.com", User.getInstance().getEmail());

        Map<String, Object> user = record("users", "id", 2L);
        assertEquals("Morgan Moss", user.get("name"));
        assertEquals("5550100099", user.get("phone"));
        assertEquals(true, user.get("allowSms"));
        assertEquals("morgan.moss@example.com", user.get("email"));
    }

    /** J15, once with a wrong current password: the new password is the one sign-in accepts. */
    @Test
    public void changesThePassword() {
        ChangePasswordActivity change = press(openProfile(signInMorgan()), R.id.btn_password);
        EditText current = change.findViewById(R.id.et_current_password);
        // This is not the current password (the retry uses the right one), so the error lands on
        // the current-password field.
        current.setText("Password3");
        type(change, R.id.et_new_password, "Harbor2026");
        type(change, R.id.et_confirm_password, "Harbor2026");
        change.findViewById(R.id.confirm_password_change).performClick();
        waitFor(() -> current.getError() != null);
        assertEquals("The current password is incorrect", current.getError().toString());
        // After the refusal the screen stays open for another try.
        assertFalse(change.isFinishing());

        current.setText("Password2");
        change.findViewById(R.id.confirm_password_change).performClick();
        waitFor(change::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // The stored password is the one typed, and the sign-in below proves it is accepted.
        assertEquals("Harbor2026", record("users", "id", 2L).get("password"));
        // A fresh launcher and the new password must reach the account list, as signInMorgan does
        // with the old one.
        LoginActivity login = typeSignIn(launcher(), "morgan@example.com", "Harbor2026");
        assertEquals(LocationActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    /** J18: confirmed deactivation logs out as the drawer's logout does; the profile can't sign in again. */
    @Test
    public void deactivatesTheProfile() {
        DeactivateProfileActivity deactivate = press(openProfile(signInMorgan()), R.id.btn_deactivate_profile);
        View button = deactivate.findViewById(R.id.btn_deactivate);
        // The button starts disabled. Ticking the confirmation box enables it, so the two clicks
        // must come in this order.
        assertFalse(button.isEnabled());
        deactivate.findViewById(R.id.cb_confirm_deactivate).performClick();
        button.performClick();
        // There is no wait here: LoginActivity is already started, the user is cleared and the
        // cookie is gone by the time the click returns.
        Intent next = nextStarted(deactivate);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(User.getInstance());
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());
        assertEquals(false, record("users", "id", 2L).get("active"));

        // The old password was correct before deactivation; now sign-in fails with a message on
        // the email field.
        LoginActivity login = typeSignIn(open(next), "morgan@example.com", "Password2");
        EditText email = login.findViewById(R.id.et_email);
        waitFor(() -> email.getError() != null);
        assertEquals("This profile has been deactivated", email.getError().toString());
    }

    /**
     * Resets the recorded toasts first, so only a toast from this click can end the wait for
     * "Profile updated".
     */
    static void save(ProfileFragment profile, int button) {
        ShadowToast.reset();
        profile.requireView().findViewById(button).performClick();
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
    }
}
