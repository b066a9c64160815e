/*
 * Shows account usage charts in a WebView page and feeds the page data from the server. getData
 * fetches the usage settings. onTaskComplete then loads usage.html and, once the page has
 * finished, builds the fields query (date range, interval, aggregate flag, chart action, service
 * type) and hands the settings to the page's Usage.init. The page calls back through the
 * UsageFragment bridge to read fields, request chart data through getUsageData, and toggle the
 * loader and no-data views. fields and serviceTypes are shared by the tabs, the settings-screen
 * result and these bridge calls, and stay null until the settings reply has been applied.
 */
package com.dalviro.customerportalapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.UsageViewActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.type.UsageType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageFragment extends DefaultFragment {

    private static final String TAG = "UsageFragment";

    /**
     * Tab positions: position 0 means aggregate, and onTabSelected treats any other position as
     * compare.
     */
    private static final int AGGREGATE = 0;
    private static final int COMPARE = 1;

    private static final int TASK_GET_USAGE_SETTINGS = 1;

    private WebView webView;
    private TabLayout buttonBar;
    private View fabUsageSettings;
    private View tvNoUsage;

    /**
     * Query parameters shared with the page and with UsageViewActivity. Built when the settings
     * arrive and replaced by the settings screen's result.
     */
    private JSONObject fields;
    private JSONArray serviceTypes;

    private ActivityResultLauncher<Intent> settingsLauncher;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_usage, container, false);

        setTitle(R.string.title_usage);

        webView = view.findViewById(R.id.webview);
        buttonBar = view.findViewById(R.id.button_bar);
        fabUsageSettings = view.findViewById(R.id.fab_usage_settings);
        tvNoUsage = view.findViewById(R.id.tv_no_usage);

        // JavaScript must be enabled for usage.html to run Usage.init, Usage.refresh and the
        // bridge calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Exposes this fragment's @JavascriptInterface methods to page scripts as the global
        // object UsageFragment.
        webView.addJavascriptInterface(this, "UsageFragment");

        settingsLauncher = registerSettingsLauncher();

        buttonBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Before the settings arrive, or with no service types, there is no query to change.
                if (fields == null)
                    return;
                try {
                    // Switching tab rewrites the aggregate flag in fields, which the page reads
                    // through getFields. It then asks the page to redraw in that mode.
                    if (tab.getPosition() == AGGREGATE) {
                        fields.put("aggregate", "true");
                        webView.evaluateJavascript("Usage.showAggregate()", null);
                    } else {
                        fields.put("aggregate", "false");
                        webView.evaluateJavascript("Usage.showCompare()", null);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        getData();

        return view;
    }


    private ActivityResultLauncher<Intent> registerSettingsLauncher() {
        // The result comes from UsageViewActivity, which the settings button launches with the
        // current fields.
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();

            try {
                // A cancelled screen or a result without data leaves fields and the chart
                // unchanged.
                if (result.getResultCode() == Activity.RESULT_OK && data != null) {

                    String fieldsString = data.getStringExtra("fields");

                    // Without a fields extra, the existing query is kept, but the button bar and
                    // chart are still refreshed.
                    if (fieldsString != null) {
                        fields = new JSONObject(fieldsString);
                        Log.d(TAG, fieldsString);
                    }

                    // The aggregate/compare tabs are hidden whenever the chosen action is Cost,
                    // the same rule applied when the settings first load.
                    if (fields.getString("action").equals("Cost")) {
                        buttonBar.setVisibility(View.GONE);
                    } else {
                        buttonBar.setVisibility(View.VISIBLE);
                    }

                    // The page re-reads fields and requests its data again.
                    webView.evaluateJavascript("Usage.refresh()", null);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException getting fields", e);
            }
        });
    }


    @Override
    protected final void getData() {

        // Loads the account's usage settings. The reply goes to onTaskComplete under
        // TASK_GET_USAGE_SETTINGS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_usage_settings, User.getInstance().getAccountName()))
                .listener(TASK_GET_USAGE_SETTINGS, this)
                .execute();
    }


    @Override
    public final void onTaskComplete(int taskId, HttpResponse httpResponse) {

        if (isAdded() && taskId == TASK_GET_USAGE_SETTINGS) {
            // The client is set before loadUrl so that onPageFinished fires for this load. Reading
            // the reply only at that point means the page's scripts have loaded before Usage.init
            // is evaluated.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        hideMenuLoader();
                        JSONObject response = httpResponse.getBodyAsJsonObject();

                        JSONObject settings = response.getJSONObject("settings");

                        String initialDisplay = settings.optString("chartInitialDisplay"); //initial chart
                        boolean mdm = response.optBoolean("mdm"); //daily or monthly
                        boolean residential = response.optBoolean("residential");

                        serviceTypes = response.getJSONArray("serviceTypes");

                        // With no service types there is nothing to chart. The settings button is
                        // hidden, the loader is cleared, the no-usage text is shown, and fields is
                        // not built.
                        if (serviceTypes.length() == 0) {
                            fabUsageSettings.setVisibility(View.GONE);
                            toggleLoading(false);
                            tvNoUsage.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            fabUsageSettings.setVisibility(View.VISIBLE);
                        }

                        fields = new JSONObject();

                        // Worked window: with mdm true, the range ends today and starts 30 days
                        // earlier at interval getDaily. Otherwise it starts 180 days earlier at
                        // getMonthly. Locale.US keeps the formatted dates in ASCII digits.
                        Calendar cal = Calendar.getInstance();
                        String endDate = new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(cal.getTime());
                        cal.add(Calendar.DATE, (mdm ? -30 : -180));
                        String startDate = new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(cal.getTime());

                        fields.put("startDate", startDate);
                        fields.put("endDate", endDate);
                        fields.put("interval", mdm ? "getDaily" : "getMonthly");
                        fields.put("aggregate", "true");
                        // The query starts with the server's initial chart, aggregate set to true,
                        // and the first listed service type.
                        fields.put("action", initialDisplay);
                        fields.put("serviceType", serviceTypes.get(0));

                        if (initialDisplay.equals("Cost")) {
                            buttonBar.setVisibility(View.GONE);
                        } else {
                            buttonBar.setVisibility(View.VISIBLE);
                        }

                        // The settings screen receives the current query plus display flags. Each
                        // show flag defaults to true, and hasRocDevice to false, when the reply
                        // omits it.
                        fabUsageSettings.setOnClickListener(v -> {
                            Intent intent = new Intent(getActivity(), UsageViewActivity.class);
                            intent.putExtra("fields", fields.toString());
                            intent.putExtra("serviceTypes", serviceTypes.toString());
                            intent.putExtra("mdm", mdm);
                            intent.putExtra("residential", residential);
                            intent.putExtra("electricShowDaily", settings.optBoolean("electricShowDaily", true));
                            intent.putExtra("electricShowInterval", settings.optBoolean("electricShowInterval", true));
                            intent.putExtra("waterShowDaily", settings.optBoolean("waterShowDaily", true));
                            intent.putExtra("waterShowInterval", settings.optBoolean("waterShowInterval", true));
                            intent.putExtra("gasShowDaily", settings.optBoolean("gasShowDaily", true));
                            intent.putExtra("gasShowInterval", settings.optBoolean("gasShowInterval", true));
                            intent.putExtra("hasRocDevice", response.optBoolean("hasRocDevice", false));
                            settingsLauncher.launch(intent);
                        });

                        // The reply is quoted into a JavaScript string literal and parsed inside
                        // the page. Usage.refresh runs only in the callback, after Usage.init has
                        // been evaluated.
                        webView.evaluateJavascript(String.format(Locale.getDefault(), "Usage.init(JSON.parse(%s))", JSONObject.quote(response.toString())), result -> webView.evaluateJavascript("Usage.refresh()", null));
                    } catch (JSONException e) {
                        Log.w(TAG, e);
                        showRetry();
                    }
                }
            });
            // Loaded from the app's bundled assets.
            webView.loadUrl("file:///android_asset/usage.html");
        }
    }

    /**
     * Called by the page to fetch one chart's data. chartType and interval are upper-cased and
     * mapped to enums: for example, consumption and daily give CONSUMPTION and DAILY, which select
     * route_daily_usage. A name matching no constant makes valueOf throw IllegalArgumentException.
     * The method reads fields, so the settings must already have been applied.
     */
    @JavascriptInterface
    public void getUsageData(String chartType, String interval, String callback) {

        String serviceType = fields.optString("serviceType");
        String startDate = fields.optString("startDate");
        String endDate = fields.optString("endDate");

        UsageType usageType = UsageType.valueOf(chartType.toUpperCase());
        UsageInterval usageInterval = UsageInterval.valueOf(interval.toUpperCase());

        new HttpTask(HttpRequestMethod.GET, getUsageUrl(usageType, usageInterval, serviceType, startDate, endDate))
                .listener(0, (taskId, httpResponse) -> {
                    try {
                        // All three values are quoted as JavaScript strings. The page looks up the
                        // provider for chartType, parses the body and is given the callback name.
                        Object[] params = { JSONObject.quote(chartType), JSONObject.quote(httpResponse.getBodyAsJsonArray().toString()), JSONObject.quote(callback) };
                        webView.evaluateJavascript(String.format(Locale.getDefault(), "Usage.getChartProvider(%s).showData(JSON.parse(%s),%s)", params), null);
                    } catch (JSONException e) {
                        Log.w(TAG, e);
                    }
                })
                .execute();
    }


    /**
     * Consumption and cost routes take the service type as a format argument. Demand and ROC
     * routes take only the account and the dates.
     */
    private String getUsageUrl(UsageType usageType, UsageInterval usageInterval, String serviceType, String startDate, String endDate) {

        int routeId = getUsageUrlResourceId(usageType, usageInterval);

        switch (usageType) {
            case CONSUMPTION:
                return getString(routeId, User.getInstance().getAccountName(), serviceType, startDate, endDate);
            case COST:
                return getString(routeId, User.getInstance().getAccountName(), serviceType, startDate, endDate);
            case DEMAND:
                return getString(routeId, User.getInstance().getAccountName(), startDate, endDate);
            case ROC:
                return getString(routeId, User.getInstance().getAccountName(), startDate, endDate);
        }

        // Reached only if the usage type matches none of the four cases.
        throw new NullPointerException("Usage URL Not Found");
    }


    /**
     * Picks the string resource holding the route pattern that getUsageUrl formats.
     */
    private int getUsageUrlResourceId(UsageType usageType, UsageInterval usageInterval) {

        // Unmatched intervals fall through to the next usage type's routes
        switch (usageType) {
            case CONSUMPTION:
                switch (usageInterval) {
                    case DAILY:
                        return R.string.route_daily_usage;
                    case MONTHLY:
                        return R.string.route_monthly_usage;
                    case INTERVAL:
                        return R.string.route_interval_usage;
                }
            case COST:
                switch (usageInterval) {
                    case DAILY:
                        return R.string.route_daily_cost;
                    case MONTHLY:
                        return R.string.route_monthly_cost;
                }
            case DEMAND:
                switch (usageInterval) {
                    case DAILY:
                        return R.string.route_daily_demand;
                    case MONTHLY:
                        return R.string.route_monthly_demand;
                    case INTERVAL:
                        return R.string.route_interval_demand;
                }
            case ROC:
                switch (usageInterval) {
                    case DAILY:
                        return R.string.route_daily_roc;
                    case MONTHLY:
                        return R.string.route_monthly_roc;
                    case INTERVAL:
                        return R.string.route_interval_roc;
                }
        }

        throw new NullPointerException("Usage URL Not Found");
    }


    /**
     * Gives the page the current query as JSON text. fields must already be built, or this throws.
     */
    @JavascriptInterface
    public String getFields() {
        return fields.toString();
    }


    /**
     * Bridge calls do not run on the UI thread, so the view changes are posted to it. While
     * loading, the chart is dimmed to 40% opacity and the activity's progress view is shown.
     */
    @JavascriptInterface
    public void toggleLoading(boolean visible) {

        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                View loader = getActivity().findViewById(R.id.progress);
                if (visible) {
                    webView.setAlpha(0.4f);
                    loader.setVisibility(View.VISIBLE);
                } else {
                    webView.setAlpha(1f);
                    // INVISIBLE keeps the loader's layout space, so hiding it does not shift the
                    // page.
                    loader.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Shows or hides the activity's no-data text on the UI thread, for the same threading reason
     * as toggleLoading.
     */
    @JavascriptInterface
    public void toggleNoDataText(boolean visible) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                View tvNoData = getActivity().findViewById(R.id.tv_no_data);
                if (visible) {
                    tvNoData.setVisibility(View.VISIBLE);
                } else {
                    tvNoData.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
