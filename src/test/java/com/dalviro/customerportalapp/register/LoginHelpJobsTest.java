/*
 * Covers the two help links on the sign-in screen. follow opens a new launcher, clicks a link and
 * checks that the started intent targets the expected screen; these tests and RegisterJobsTest
 * open the intent it returns. The forgot-password test shows an unknown address refused on its
 * field, then a known one sending a reset mail and closing the screen. The settings test saves the
 * prompt switch to the "biometrics" preferences and shows that clearing the saved login needs a
 * long press.
 */
package com.dalviro.customerportalapp.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Checkable;
import android.widget.TextView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ForgotPasswordActivity;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.LoginSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J20 forgot password and J21 login settings, both reached from the launcher's links. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpJobsTest extends PortalTestCase {

    static Intent follow(int link, Class<?> expected) {
        // A new launcher on each call keeps each call independent of screens already open.
        LoginActivity login = launcher();
        login.findViewById(link).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Fails at once if the link starts any other screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void requestsAPasswordResetAndShowsTheServersError() {
        ForgotPasswordActivity forgot = open(follow(R.id.btn_forgot_password, ForgotPasswordActivity.class));
        TextView email = forgot.findViewById(R.id.tv_twitter);

        // An address without a profile: the server's message goes on the field.
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.btn_reset_password).performClick();
        waitFor(() -> email.getError() != null);
        assertEquals("No active profile uses this email address", email.getError().toString());
        assertFalse(forgot.isFinishing());

        email.setText("sam@example.com");
        forgot.findViewById(R.id.btn_reset_password).performClick();
        waitFor(forgot::isFinishing);
        // The screen closes only in the success case, and the first stored email goes to the
        // address that asked.
        assertEquals(forgot.getString(R.string.toast_password_reset_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("sam@example.com", list("emails").get(0).get("to"));
    }

    @Test
    public void savesThePromptSwitchAndClearsTheSavedLogin() {
        LoginSettingsActivity settings = open(follow(R.id.btn_login_settings, LoginSettingsActivity.class));
        // Mode 0 is MODE_PRIVATE. A saved email is written here so the clear step has something to
        // remove.
        SharedPreferences biometrics = settings.getSharedPreferences("biometrics", 0);
        biometrics.edit().putString("email", "sam@example.com").apply();

        settings.findViewById(R.id.switch_disable_biometrics_prompt).performClick();
        // The switch stores its value on the click, with no save button.
        assertTrue(biometrics.getBoolean("disablePrompt", false));
        // Reopened, the screen shows the saved choice.
        LoginSettingsActivity again = open(follow(R.id.btn_login_settings, LoginSettingsActivity.class));
        // The second follow builds a new screen, which reads the stored flag back.
        assertTrue(((Checkable) again.findViewById(R.id.switch_disable_biometrics_prompt)).isChecked());

        // A tap only explains; holding the button clears everything and goes back to sign-in.
        again.findViewById(R.id.btn_clear_saved_login).performClick();
        assertEquals(again.getString(R.string.toast_hold_to_clear_login_info), ShadowToast.getTextOfLatestToast());
        // A plain tap leaves the saved email in place.
        assertNotNull(biometrics.getString("email", null));
        again.findViewById(R.id.btn_clear_saved_login).performLongClick();
        // The long press empties the whole preferences file, starts sign-in and finishes this
        // screen.
        assertTrue(biometrics.getAll().isEmpty());
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
