/*
 * Lets the user pick paper, email or both bill delivery for each non-prepay account of the current
 * user, then sends all choices in one PATCH. onCreate inflates one row per account into
 * layout_locations and pre-checks each row's radio group from the stored preference. It also keeps
 * an account-to-group map, which the Confirm handler reads to encode all choices into a single
 * accountBillPrefs form value before starting a SubmitFormTask. onTaskComplete closes with
 * RESULT_OK on success or shows an error dialog. The layout comes from the launching intent, so
 * the toolbar and Cancel button are optional.
 */
package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.type.BillingPreference;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BillingPreferencesActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    private static final int TASK_UPDATE_PREFERENCES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Callers may pass a layout resource id under "layout"; without it the review layout is
        // used. Any layout passed needs layout_locations and btn_confirm, while the toolbar and
        // Cancel button are checked for null.
        int viewId = intent.getIntExtra("layout", R.layout.activity_billing_preference_review);

        setContentView(viewId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Set the Cancel button callback only if its present
        View cancelButton = findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> finish());
        }

        ViewGroup locationLayout = findViewById(R.id.layout_locations);
        // Maps each shown account to its radio group; only non-prepay accounts enter it, so an
        // empty map below means there is nothing to edit.
        final Map<AccountDetail, RadioGroup> locationsMap = new HashMap<>();
        List<AccountDetail> locationList = User.getInstance().getAuthorizedUserAccountList();
        for (AccountDetail location : locationList) {
            // Skip prepay accounts.
            if (location.isPrepay() || location.isExternalPrepay()) {
                continue;
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            View locationView = inflater.inflate(R.layout.billing_preference_location, locationLayout, false);

            // Set street address for location.
            TextView address = locationView.findViewById(R.id.tv_address);
            address.setText(location.getAddress1());

            // Set account num for location.
            TextView account = locationView.findViewById(R.id.tv_account);
            String acctNum = getString(R.string.format_account_short, location.getLocation(), location.getCustomer());
            account.setText(acctNum);

            // Show the "both" option only if the app config allows it.
            RadioGroup radioGroup = locationView.findViewById(R.id.radioGroup);
            // Read once per row from the "config" preferences; a missing key counts as allowed.
            SharedPreferences appConfig = getSharedPreferences("config", Context.MODE_PRIVATE);
            boolean allowBoth = appConfig.getBoolean("billDeliveryPreferencesAllowBoth", true);
            radioGroup.findViewById(R.id.rb_both).setVisibility(allowBoth ? View.VISIBLE : View.GONE);

            // Set the billing preference for the location.
            BillingPreference pref = BillingPreference.fromCode(location.getBillDeliveryPreference());
            // A preference outside these three cases leaves the group with nothing checked, and
            // Confirm then refuses to submit until the user picks one.
            switch (pref) {
                case PAPER_ONLY:
                    radioGroup.check(R.id.rb_paper);
                    break;

                case EMAIL_ONLY:
                    radioGroup.check(R.id.rb_email);
                    break;

                case PAPER_AND_EMAIL:
                    radioGroup.check(R.id.rb_both);
                    break;
            }

            locationsMap.put(location, radioGroup);
            locationLayout.addView(locationView);
        }

        // With no eligible accounts the screen reports it and closes with RESULT_OK; finish does
        // not end onCreate, so the Confirm listener below is still attached.
        if (locationsMap.isEmpty()) {
            Toast.makeText(this, R.string.error_no_accounts, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
        }

        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            showLoaderDialog(R.string.info_updating_prefs);
            StringBuilder accountBillingPreference = new StringBuilder();
            // HashMap key order is unspecified, so the entries in the payload need not follow the
            // on-screen order.
            for (AccountDetail location : locationsMap.keySet()) {
                RadioGroup rg = Objects.requireNonNull(locationsMap.get(location));
                // Each account becomes location_customer_code followed by ";", e.g. location 12
                // with customer 3 gives "12_3_<code>;".
                accountBillingPreference.append(String.format("%s_%s_", location.getLocation(), location.getCustomer()));
                BillingPreference billingPreference;
                int checkedRadio = rg.getCheckedRadioButtonId();
                if (checkedRadio == R.id.rb_paper) {
                    billingPreference = BillingPreference.PAPER_ONLY;
                } else if (checkedRadio == R.id.rb_email) {
                    billingPreference = BillingPreference.EMAIL_ONLY;
                } else if (checkedRadio == R.id.rb_both) {
                    billingPreference = BillingPreference.PAPER_AND_EMAIL;
                } else {
                    hideLoaderDialog();
                    rg.requestFocus();
                    Toast.makeText(this, R.string.error_select_billing_preference, Toast.LENGTH_LONG).show();
                    return;
                }
                // The AccountDetail objects from the user's list are changed before the server
                // answers, including those handled before an abort, so the in-memory copy can
                // differ from what was saved.
                location.setBillDeliveryPreference(billingPreference.getCode());
                accountBillingPreference.append(billingPreference.getCode());
                accountBillingPreference.append(";");
            }
            // Drops the trailing ";", so two accounts give "12_3_<code>;45_6_<code>".
            accountBillingPreference.deleteCharAt(accountBillingPreference.length() - 1);

            Map<String, String> formParams = new HashMap<>();
            formParams.put("accountBillPrefs", accountBillingPreference.toString());
            SubmitFormTask task = new SubmitFormTask(HttpRequestMethod.PATCH, getString(R.string.route_set_bill_delivery_preference, User.getInstance().getId()));
            task.formData(formParams)
                    .asType(FormType.URL_ENCODED)
                    .listener(TASK_UPDATE_PREFERENCES, this)
                    .execute();
        });
    }

    @Override
    public void onTaskComplete(int taskId, HttpResponse response) {
        hideLoaderDialog();
        // Success needs both this task id and an OK status; anything else, including an unknown
        // task id, is shown as an error dialog.
        if (taskId == TASK_UPDATE_PREFERENCES && response.getResponseStatus().isOK()) {
            Toast.makeText(this, R.string.toast_prefs_updated, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            response.displayErrorsAsDialog(this, R.string.error_generic);
        }
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    /**
     * Only Up is consumed; other items return false and are left to other handlers.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
