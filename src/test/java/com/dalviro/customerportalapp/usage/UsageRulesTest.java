/*
 * Checks the rules under the usage chart, reusing UsageJobTest's helpers. It covers which meter,
 * unit and row count each chart type and interval returns, and the first query when mdm is off. It
 * covers how an account with no usage services is shown. It also covers how UsageViewActivity
 * builds its choices and date bounds from its intent extras and what fields it returns. Data is
 * fetched through the fragment's JavaScript bridge as the page would fetch it. Settings reach the
 * fragment only once closeSettings hands the screen's result back.
 */
package com.dalviro.customerportalapp.usage;

import static com.dalviro.customerportalapp.usage.UsageJobTest.assertRows;
import static com.dalviro.customerportalapp.usage.UsageJobTest.closeSettings;
import static com.dalviro.customerportalapp.usage.UsageJobTest.fetch;
import static com.dalviro.customerportalapp.usage.UsageJobTest.months;
import static com.dalviro.customerportalapp.usage.UsageJobTest.openSettings;
import static com.dalviro.customerportalapp.usage.UsageJobTest.openUsage;
import static com.dalviro.customerportalapp.usage.UsageJobTest.select;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.UsageViewActivity;
import com.dalviro.customerportalapp.fragment.UsageFragment;
import com.google.android.material.tabs.TabLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalServer;

/** The rules under J22: route per chart type and interval, the first query, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UsageRulesTest extends PortalTestCase {

    /**
     * Answering the Usage.init callback with null lets the fragment tell the page to refresh,
     * which has to happen before the settings are changed.
     */
    @Test
    public void eachChartTypeAndIntervalFetchesItsOwnSeries() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        ShadowWebView page = openUsage(main);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        UsageViewActivity settingsScreen = openSettings(main);
        select(settingsScreen, R.id.sp_service_type, "Water");
        closeSettings(main, settingsScreen);
        // The range from 30 days back to today is inclusive, so it spans 31 days: 31 daily rows,
        // or 31 × 24 = 744 interval rows starting at the start day's 00:00.
        LocalDate start = LocalDate.now().minusDays(30);

        // Consumption carries the chosen service; demand and ROC are the electric meter's.
        assertRows(fetch(main, page, "consumption", "interval"), 31 * 24, start + " 00:00", "W-200301", "gal");
        // Monthly rows count the calendar months the range touches: one if the start falls in this
        // month, otherwise two, with the first row dated the first of the start's month.
        assertRows(fetch(main, page, "demand", "monthly"), months(start), start.withDayOfMonth(1).toString(), "E-200301", "kW");
        assertRows(fetch(main, page, "roc", "daily"), 31, start.toString(), "E-200301", "kWh");

        // The compare tab is stored for the page and tells it to redraw.
        ((TabLayout) main.findViewById(R.id.button_bar)).getTabAt(1).select();
        // Tab index 1 is the compare tab; selecting it tells the page to redraw and stores
        // aggregate as "false" in the fields the page reads.
        assertEquals("Usage.showCompare()", page.getLastEvaluatedJavascript());
        assertEquals("false", new JSONObject(((UsageFragment) page.getJavascriptInterface("UsageFragment")).getFields()).getString("aggregate"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutMdmTheFirstQueryIsSixMonthsMonthly() throws Exception {
        ((Map<String, Object>) PortalServer.state().get("utility")).put("mdmEnabled", false);
        ((Map<String, Object>) PortalServer.state().get("usageSettings")).put("chartInitialDisplay", "Cost");
        // mdm is off and the initial display is Cost, and the usage page is opened under a locale
        // with its own digits, yet the stored dates must stay ISO.
        MainActivity main = signIn("sam@example.com", "Password1");
        ShadowWebView page = inPersian(() -> openUsage(main));

        JSONObject fields = new JSONObject(((UsageFragment) page.getJavascriptInterface("UsageFragment")).getFields());
        // Without mdm the first query runs 180 days back to today, monthly, on the first service
        // type, and the tabs are hidden because Cost is shown.
        assertEquals(LocalDate.now().minusDays(180).toString(), fields.getString("startDate"));
        assertEquals(LocalDate.now().toString(), fields.getString("endDate"));
        assertEquals("getMonthly", fields.getString("interval"));
        assertEquals("Cost", fields.getString("action"));
        assertEquals("ELECTRIC", fields.getString("serviceType"));
        assertEquals(View.GONE, main.findViewById(R.id.button_bar).getVisibility());
    }

    @Test
    public void anAccountWithoutServicesShowsNoUsage() throws Exception {
        // Every account's usage map is emptied, so the signed-in account has no service to chart.
        for (Map<String, Object> account : list("accounts")) {
            account.put("usage", new LinkedHashMap<>());
        }
        MainActivity main = signIn("sam@example.com", "Password1");
        openUsage(main);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the no-usage text shows and the settings button is hidden; selecting the compare
        // tab afterwards must still run without failing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_usage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fab_usage_settings).getVisibility());
        ((TabLayout) main.findViewById(R.id.button_bar)).getTabAt(1).select();
    }

    @Test
    public void settingsScreenOffersTypesAndPeriodsPerServiceAndBoundsTheDates() throws Exception {
        // The settings screen is built directly from extras, with no sign-in: mdm on,
        // non-residential, a ROC device, and gas without interval data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsageViewActivity.class)
                .putExtra("fields", "{\"startDate\":\"2026-01-10\",\"endDate\":\"2026-02-09\",\"interval\":\"getInterval\","
                        + "\"aggregate\":\"true\",\"action\":\"Consumption\",\"serviceType\":\"ELECTRIC\"}")
                .putExtra("serviceTypes", "[\"ELECTRIC\",\"GAS\"]")
                .putExtra("mdm", true).putExtra("residential", false).putExtra("hasRocDevice", true)
                .putExtra("gasShowInterval", false);
        UsageViewActivity screen = Robolectric.buildActivity(UsageViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Electric with mdm on a non-residential account offers Demand, and the period from the
        // incoming fields ("getInterval") starts selected.
        assertEquals(List.of("Cost", "Consumption", "Demand"), items(screen, R.id.sp_data_type));
        assertEquals(List.of("Monthly", "Daily", "Interval"), items(screen, R.id.sp_period));
        assertEquals("Interval", ((Spinner) screen.findViewById(R.id.sp_period)).getSelectedItem());

        // Gas: ROC instead of demand, and no interval period (so the choice falls back to monthly).
        select(screen, R.id.sp_service_type, "Gas");
        // Gas swaps Demand for ROC and loses Interval, because gasShowInterval is false.
        assertEquals(List.of("Cost", "Consumption", "ROC"), items(screen, R.id.sp_data_type));
        assertEquals(List.of("Monthly", "Daily"), items(screen, R.id.sp_period));
        select(screen, R.id.sp_period, "Daily");

        // The start can't pass the end date, the end can't precede the start or pass today.
        screen.findViewById(R.id.et_start_date).performClick();
        // The start picker's latest day is the current end date.
        assertEquals("2026-02-09", day(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate()));
        screen.findViewById(R.id.et_end_date).performClick();
        DatePicker end = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The end picker runs from the start date up to today.
        assertEquals("2026-01-10", day(end.getMinDate()));
        assertEquals(LocalDate.now().toString(), day(end.getMaxDate()));

        screen.findViewById(R.id.btn_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The returned fields keep the incoming dates and aggregate, and carry the new daily
        // interval and the GAS service type.
        assertEquals("{\"startDate\":\"2026-01-10\",\"endDate\":\"2026-02-09\",\"interval\":\"getDaily\",\"aggregate\":\"true\","
                + "\"action\":\"Consumption\",\"serviceType\":\"GAS\"}", shadowOf(screen).getResultIntent().getStringExtra("fields"));
    }

    /**
     * Collects the spinner's labels in adapter order so whole option lists can be compared.
     */
    private static List<String> items(Activity screen, int spinnerId) {
        Spinner spinner = screen.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /**
     * Converts picker bounds in epoch milliseconds to a local date in the device's default zone,
     * so the compared day is the day the picker shows.
     */
    private static String day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }
}
