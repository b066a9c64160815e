package com.dalviro.customerportalapp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.text.TextUtil;

/**
 * Shows the utility's name and a link to its customer portal, as saved in the "config"
 * preferences at sign-in.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both values are written by LoginActivity.saveConfig. Before the first sign-in they are
        // absent, and both views stay empty.
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        TextView tvName = findViewById(R.id.tv_utility_name);
        tvName.setText(config.getString("name", ""));
        // The host is stored bare, for example "portal.example"; the link opens in a browser.
        String hostName = config.getString("hostName", "");
        TextView tvSite = findViewById(R.id.tv_utility_site);
        tvSite.setText(TextUtil.hasValue(hostName) ? "https://" + hostName : "");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
