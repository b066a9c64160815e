/*
 * Fills a toolbar screen from two int extras, resolving each one as a string resource for the
 * title and the body; the up arrow closes it.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;

/**
 * Shows a long text, such as the terms or the privacy policy. The "title" and "message" extras are
 * string resource ids, not the texts themselves.
 */
public class TextActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Missing extras fall back to app_name, so a caller that passes neither shows the app name
        // as both the title and the text.
        setTitle(intent.getIntExtra("title", R.string.app_name));
        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(intent.getIntExtra("message", R.string.app_name));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes rather than going to a parent screen, returning to whichever screen
            // opened this one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
