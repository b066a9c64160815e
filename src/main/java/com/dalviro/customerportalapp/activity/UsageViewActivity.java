/*
 * Edits a usage query passed in as the JSON string extra "fields" and returns the edited JSON
 * under the same key with RESULT_OK. onCreate fills the service-type spinner from the
 * "serviceTypes" JSON array extra, restores spinner choices and dates from the fields, and wires
 * the date pickers and spinner listeners. A change of service type rebuilds the action choices,
 * and a change of action rebuilds the interval choices, both driven by boolean intent extras. The
 * close button writes the selections back into the same JSONObject; a back press or a JSON parse
 * failure cancels instead.
 */
package com.dalviro.customerportalapp.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageViewActivity extends AppCompatActivity
{
    private static final String TAG = "UsageViewActivity";

    private Spinner spInterval;
    private Spinner spServiceType;
    private Spinner spAction;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_view);

        spInterval = findViewById(R.id.sp_period);
        spServiceType = findViewById(R.id.sp_service_type);
        spAction = findViewById(R.id.sp_data_type);

        TextInputEditText etStartDate = findViewById(R.id.et_start_date);
        TextInputEditText etEndDate = findViewById(R.id.et_end_date);

        findViewById(R.id.tv_period);

        JSONObject state;

        try
        {
            JSONArray serviceTypes = new JSONArray(getIntent().getStringExtra("serviceTypes"));

            if (serviceTypes.length() == 0)
            {
                setResult(RESULT_CANCELED);
                finish();
            }

            List<String> items = new ArrayList<>();

            for (int i = 0; i < serviceTypes.length(); i++)
            {
                String val = serviceTypes.getString(i);
                // Shows each type with only its first letter kept as given, for example "ELECTRIC"
                // becomes "Electric"; the close button uppercases it again when saving.
                items.add(val.charAt(0) + val.substring(1).toLowerCase());
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spServiceType.setAdapter(dataAdapter);

            state = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("fields")));

            // setByValue matches ignoring case, so stored upper-case values still find their
            // display forms.
            setByValue(spServiceType, state.getString("serviceType"));
            setByValue(spAction, state.getString("action"));
            // Stored intervals carry a three-character prefix that the close button adds back, for
            // example "getMonthly" selects "Monthly".
            setByValue(spInterval, state.getString("interval").substring(3));

            // java.sql.Date.valueOf parses the stored yyyy-mm-dd text; the field shows it in the
            // friendly, locale-dependent format instead.
            etStartDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(Date.valueOf(state.getString("startDate"))));
            etEndDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(Date.valueOf(state.getString("endDate"))));
        }
        catch (JSONException e)
        {
            Log.w(TAG, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Captured once, so the end date's upper bound is the moment the screen was created, not
        // when a picker is opened.
        Calendar today = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // optString is enough here, because the same keys were already read with getString inside
        // the try block above.
        startDate.setTime(Date.valueOf(state.optString("startDate")));

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(Date.valueOf(state.optString("endDate")));

        etStartDate.setOnClickListener(v ->
        {
            // DatePickerDialog and Calendar both count months from 0, so the values pass straight
            // through; Calendar.set keeps the earlier time of day.
            DatePickerDialog dialog = new DatePickerDialog(UsageViewActivity.this, R.style.AppTheme_Dialog_Alert,
                (view, year, month, dayOfMonth) ->
                {
                    startDate.set(year, month, dayOfMonth);
                    etStartDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(startDate.getTimeInMillis()));
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

            dialog.setTitle(R.string.title_select_start_date);
            // The start date can't go past the current end date, which keeps the range ordered.
            dialog.getDatePicker().setMaxDate(endDate.getTimeInMillis());
            dialog.show();
        });

        etEndDate.setOnClickListener(v ->
        {
            DatePickerDialog dialog = new DatePickerDialog(UsageViewActivity.this, R.style.AppTheme_Dialog_Alert,
                (view, year, month, dayOfMonth) ->
                {
                    endDate.set(year, month, dayOfMonth);
                    etEndDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(endDate.getTimeInMillis()));
                }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));

            dialog.setTitle(R.string.title_select_end_date);

            DatePicker datePicker = dialog.getDatePicker();
            // The end date is bounded by the chosen start date below and by today above.
            datePicker.setMinDate(startDate.getTimeInMillis());
            datePicker.setMaxDate(today.getTimeInMillis());

            dialog.show();
        });

        // The listeners are attached only after the selections above have been restored.
        spAction.setOnItemSelectedListener(getOnActionChangedListener());
        spServiceType.setOnItemSelectedListener(getOnServiceTypeChangeListener());

        Button btnClose = findViewById(R.id.btn_close);

        btnClose.setOnClickListener(view ->
        {
            Intent data = new Intent();

            try
            {
                // Writes the values back in stored form: the interval with its prefix restored,
                // the service type uppercased, the action as shown, for example "Cost".
                state.put("interval", "get" + spInterval.getSelectedItem().toString());
                state.put("serviceType", spServiceType.getSelectedItem().toString().toUpperCase());
                state.put("action", spAction.getSelectedItem().toString());
                // Locale.US keeps the ISO dates in ASCII digits whatever the device locale is.
                state.put("startDate", new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(startDate.getTimeInMillis()));
                state.put("endDate", new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(endDate.getTimeInMillis()));
                data.putExtra("fields", state.toString());
                setResult(RESULT_OK, data);
            }
            catch (Exception e)
            {
                // Any failure while writing the fields cancels; finish runs in every case.
                setResult(RESULT_CANCELED, data);
            }
            finally
            {
                finish();
            }
        });
    }

    /**
     * Choosing an action rebuilds the interval list, because the Cost action hides the Interval
     * choice.
     */
    private AdapterView.OnItemSelectedListener getOnActionChangedListener()
    {
        return new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateIntervalSelector();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                spAction.setSelection(0);
            }
        };
    }

    /**
     * Choosing a service type rebuilds the action list, because the extra actions depend on the
     * type.
     */
    private AdapterView.OnItemSelectedListener getOnServiceTypeChangeListener()
    {
        return new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateActionSelector();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                spAction.setSelection(0);
            }
        };
    }

    /**
     * Builds the interval choices: Monthly always, Daily and Interval from per-service extras that
     * default to true when missing. An unknown service type leaves both flags false, so only
     * Monthly is offered. Example: GAS with both extras true and the action Cost gives [Monthly,
     * Daily]; a previous choice of "Interval" then isn't found and the selection falls back to
     * Monthly.
     */
    private void updateIntervalSelector()
    {
        boolean isCost = spAction.getSelectedItem().toString().equalsIgnoreCase("COST");

        boolean showDaily = false;
        boolean showInterval = false;

        Intent intent = getIntent();

        switch (spServiceType.getSelectedItem().toString().toUpperCase())
        {
            case "WATER":
                showDaily = intent.getBooleanExtra("waterShowDaily", true);
                showInterval = intent.getBooleanExtra("waterShowInterval", true);
                break;
            case "GAS":
                showDaily = intent.getBooleanExtra("gasShowDaily", true);
                showInterval = intent.getBooleanExtra("gasShowInterval", true);
                break;
            case "ELECTRIC":
                showDaily = intent.getBooleanExtra("electricShowDaily", true);
                showInterval = intent.getBooleanExtra("electricShowInterval", true);
                break;
        }

        int selectedIntervalPos = spInterval.getSelectedItemPosition();
        if(isCost)
        {
            showInterval = false;
        }

        List<String> items = new ArrayList<>(3);
        items.add("Monthly");

        if(showDaily)
        {
            items.add("Daily");
        }

        if(showInterval)
        {
            items.add("Interval");
        }

        // Read before the adapter is replaced, because the new adapter brings its own selection.
        String selectedItem = spInterval.getSelectedItem().toString();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spInterval.setAdapter(dataAdapter);
        spInterval.setSelection(selectedIntervalPos);
        // Reselects by text, so the choice survives even if its position moved; with no match it
        // falls back to index 0.
        setByValue(spInterval, selectedItem);
    }

    /**
     * Builds the action choices: Cost and Consumption always. Only when "mdm" is true and
     * "residential" is false does ELECTRIC add Demand, and GAS add ROC if "hasRocDevice" is set.
     */
    private void updateActionSelector()
    {
        List<String> items = new ArrayList<>(2);

        items.add("Cost");
        items.add("Consumption");

        boolean isMdm = getIntent().getBooleanExtra("mdm", false);
        boolean isRes = getIntent().getBooleanExtra("residential", true);

        if (isMdm && !isRes)
        {
            switch (spServiceType.getSelectedItem().toString().toUpperCase())
            {
                case "ELECTRIC":
                    items.add("Demand");
                    break;
                case "GAS":
                    if (getIntent().getBooleanExtra("hasRocDevice", false))
                    {
                        items.add("ROC");
                    }
                default:
            }
        }

        // Keeps the current action so it can be restored by text after the list is rebuilt; a
        // choice no longer offered falls back to the first item.
        String selectedItem = spAction.getSelectedItem().toString();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAction.setAdapter(dataAdapter);
        setByValue(spAction, selectedItem);
    }

    @Override
    public final void onBackPressed()
    {
        // The empty Intent carries no "fields", so the caller gets no edited query.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Selects the first item whose text equals the value, ignoring case, and selects index 0 if
     * none does.
     */
    private void setByValue(Spinner spinner, String value)
    {
        for(int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value))
            {
                spinner.setSelection(i);
                return;
            }

        spinner.setSelection(0);
    }
}
