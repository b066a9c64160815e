package com.dalviro.customerportalapp.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.UsageViewActivity;
import com.dalviro.customerportalapp.fragment.UsageFragment;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** J22: drawer "Usage", the page's data requests through the bridge, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UsageJobTest extends PortalTestCase {

    /**
     * Groups: the chart type, the rows as a JSON string literal, and the callback name, each still
     * quoted.
     */
    private static final Pattern SHOW_DATA =
            Pattern.compile("Usage\\.getChartProvider\\((\".*?\")\\)\\.showData\\(JSON\\.parse\\((\".*\")\\),(\".*\")\\)");

    @Test
    public void showsElectricDailyThenWaterMonthlyCost() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        ShadowWebView page = openUsage(main);

        // The settings reach the page's Usage.init, then the page is told to refresh.
        JSONObject settings = new JSONObject(string(page.getLastEvaluatedJavascript()
                .replaceFirst("^Usage\\.init\\(JSON\\.parse\\((.*)\\)\\)$", "$1")));
        assertEquals("[\"ELECTRIC\",\"WATER\"]", settings.getJSONArray("serviceTypes").toString());
        // Answering the init callback is what makes the fragment call Usage.refresh.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("Usage.refresh()", page.getLastEvaluatedJavascript());

        // mdm: the last 30 days, daily, one row per day of the electric meter.
        LocalDate start = LocalDate.now().minusDays(30);
        // Thirty days back through today, both ends included, gives 31 daily rows.
        assertRows(refresh(main, page, "consumption"), 31, start.toString(), "E-200301", "kWh");

        // Settings: water, cost, monthly. Cost offers no interval period and hides the tabs.
        UsageViewActivity settingsScreen = openSettings(main);
        select(settingsScreen, R.id.sp_service_type, "Water");
        select(settingsScreen, R.id.sp_data_type, "Cost");
        // With cost only two periods are left, since interval is dropped.
        assertEquals(2, ((Spinner) settingsScreen.findViewById(R.id.sp_period)).getCount());
        select(settingsScreen, R.id.sp_period, "Monthly");
        closeSettings(main, settingsScreen);
        assertEquals(View.GONE, main.findViewById(R.id.button_bar).getVisibility());
        assertEquals("Usage.refresh()", page.getLastEvaluatedJavascript());

        // Monthly rows start on the first of the start month, one row per month touched.
        assertRows(refresh(main, page, "cost"), months(start), start.withDayOfMonth(1).toString(), "W-200301", "USD");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void anEndDateBeforeTheStartGivesNoData() throws Exception {
        MainActivity main = signIn("sam@example.com", "Password1");
        ShadowWebView page = openUsage(main);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        // The end date picked is five days before the start date.
        UsageViewActivity settingsScreen = openSettings(main);
        LocalDate start = LocalDate.now().minusDays(30), wrong = start.minusDays(5);
        settingsScreen.findViewById(R.id.et_end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(wrong.getYear(), wrong.getMonthValue() - 1, wrong.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picked date reach the end-date field before the screen closes.
        shadowOf(Looper.getMainLooper()).idle();
        // Closed under a locale with its own digits: the dates handed on stay ISO.
        inPersian(() -> {
            closeSettings(main, settingsScreen);
            return null;
        });

        // The server refuses the range; the page is handed no rows and shows its "no data" text.
        JSONObject fields = new JSONObject(((UsageFragment) page.getJavascriptInterface("UsageFragment")).getFields());
        assertEquals(start.toString(), fields.getString("startDate"));
        assertEquals(wrong.toString(), fields.getString("endDate"));
        // The server refuses the range, so the page is handed an empty array.
        assertEquals(0, refresh(main, page, "consumption").length());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_data).getVisibility());
    }

    /** Opens the drawer's "Usage" item and lets the page finish loading. */
    static ShadowWebView openUsage(MainActivity main) throws Exception {
        drawer(main, R.id.nav_usage);
        waitFor(() -> main.findViewById(R.id.webview) != null
                && shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        WebView webView = main.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/usage.html", page.getLastLoadedUrl());
        // Opening the asset throws if usage.html is not packaged.
        main.getAssets().open("usage.html").close(); // the page ships with the app
        // Robolectric's WebView loads nothing, so the page-finished callback is fired here by
        // hand.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl()); // the page has loaded
        return page;
    }

    static void assertRows(JSONArray rows, int count, String first, String meter, String unit) throws JSONException {
        assertEquals(count, rows.length());
        assertEquals(first, rows.getJSONObject(0).getString("date"));
        for (int i = 0; i < rows.length(); i++) {
            assertEquals(meter, rows.getJSONObject(i).getString("meter"));
            assertEquals(unit, rows.getJSONObject(i).getString("unit"));
        }
    }

    /** How many calendar months the range from start to today touches (start is 30 days back). */
    static int months(LocalDate start) {
        // Start is 30 days back, so the range touches one month or two; today March 20 gives start
        // February 18 and 2, today March 31 gives March 1 and 1.
        return start.getMonth() == LocalDate.now().getMonth() ? 1 : 2;
    }

    /** Does what the page's Usage.refresh does and returns the rows the fragment hands back. */
    static JSONArray refresh(MainActivity main, ShadowWebView page, String chartType) throws JSONException {
        JSONObject fields = new JSONObject(((UsageFragment) page.getJavascriptInterface("UsageFragment")).getFields());
        // The stored action is capitalised ("Consumption"), so it is compared in lower case.
        assertEquals(chartType, fields.getString("action").toLowerCase());
        // The interval is stored as "getDaily" and the like; dropping the first three characters
        // leaves "daily".
        return fetch(main, page, chartType, fields.getString("interval").substring(3).toLowerCase());
    }

    /** Asks for one chart's data through the bridge, as the page does, and draws nothing. */
    static JSONArray fetch(MainActivity main, ShadowWebView page, String chartType, String interval) throws JSONException {
        UsageFragment bridge = (UsageFragment) page.getJavascriptInterface("UsageFragment");
        ((WebView) main.findViewById(R.id.webview)).evaluateJavascript("// waiting", null); // marks the wait's start
        bridge.toggleLoading(true);
        bridge.getUsageData(chartType, interval, "loaded");
        waitFor(() -> page.getLastEvaluatedJavascript().startsWith("Usage.getChartProvider"));
        Matcher m = SHOW_DATA.matcher(page.getLastEvaluatedJavascript());
        assertTrue(m.matches());
        assertEquals(chartType, string(m.group(1)));
        assertEquals("loaded", string(m.group(3)));
        JSONArray rows = new JSONArray(string(m.group(2)));
        bridge.toggleLoading(false);
        bridge.toggleNoDataText(rows.length() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The progress bar must be hidden once loading is switched off.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
        return rows;
    }

    static UsageViewActivity openSettings(MainActivity main) {
        main.findViewById(R.id.fab_usage_settings).performClick();
        return openForResult(main, UsageViewActivity.class);
    }

    static void closeSettings(MainActivity main, UsageViewActivity settingsScreen) {
        settingsScreen.findViewById(R.id.btn_close).performClick();
        assertTrue(settingsScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
        returnResult(main, settingsScreen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Activity screen, int spinnerId, String label) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when the spinner does not offer the label.
        throw new AssertionError(label + " not offered");
    }

    /** The value of a JSON string literal, as the script reads it. */
    static String string(String literal) throws JSONException {
        // JSONArray parses a bare string literal only inside brackets; this handles escapes the
        // way the script would.
        return new JSONArray("[" + literal + "]").getString(0);
    }
}
