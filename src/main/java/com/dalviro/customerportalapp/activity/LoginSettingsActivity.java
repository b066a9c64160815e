/*
 * Offers two login settings kept in the biometrics preferences: a switch for the disablePrompt
 * flag, and a button that clears that whole preference file and restarts at the login screen in a
 * fresh task. The button acts only on a long press; a short press just shows a toast telling the
 * user to hold it.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dalviro.customerportalapp.R;

public class LoginSettingsActivity extends AppCompatActivity {

    private static final String TAG = "LoginSettingsActivity";

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_settings);

        final SharedPreferences sharedPreferences = getSharedPreferences("biometrics", Context.MODE_PRIVATE);

        final SwitchCompat switchDisableBiometrics = findViewById(R.id.switch_disable_biometrics_prompt);
        switchDisableBiometrics.setChecked(sharedPreferences.getBoolean("disablePrompt", false));
        // The switch state is written on each click, so the stored flag matches what the user
        // sees.
        switchDisableBiometrics.setOnClickListener(view -> sharedPreferences.edit().putBoolean("disablePrompt", switchDisableBiometrics.isChecked()).apply());

        final Button btnClearSavedLogin = findViewById(R.id.btn_clear_saved_login);
        btnClearSavedLogin.setOnClickListener(view -> Toast.makeText(this, R.string.toast_hold_to_clear_login_info, Toast.LENGTH_LONG).show());
        btnClearSavedLogin.setOnLongClickListener(view -> {
            // clear removes every key in the biometrics file, disablePrompt included.
            sharedPreferences.edit().clear().apply();

            Toast.makeText(this, R.string.toast_login_info_cleared, Toast.LENGTH_LONG).show();

            final Intent intent = new Intent(this, LoginActivity.class);
            // Handle removing current activity from Back Stack properly
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finishAffinity();
            // Returning true consumes the long press, so the short-press toast doesn't follow it.
            return true;
        });

        final Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(view -> finish());
    }
}
