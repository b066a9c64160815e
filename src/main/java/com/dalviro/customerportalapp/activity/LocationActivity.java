/*
 * Lists the signed-in user's authorized accounts, as held by User, in a RecyclerView and lets the
 * user pick one. The action bar's home button works as a refresh: it shows the menu loader and
 * fetches user info. onTaskComplete then replaces the account list in User and in the adapter, or
 * answers a 303 or 401 with the login dialog. Tapping a row makes that account current and opens
 * SyncActivity. When the outageApiEnabled config flag is set, every bind also starts an
 * outage-status request for its row and shows one of two indicators from the reply.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.OutageStatusResponse;
import com.dalviro.customerportalapp.model.type.OutageStatus;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "LocationActivity";
    /**
     * Id of the account refresh task. Row outage requests use row positions as ids and their own
     * listener, so only the refresh reaches onTaskComplete.
     */
    private static final int TASK_REFRESH_ACCOUNTS = 1;

    /**
     * True while a refresh is in flight. It is set when the home button starts one and cleared
     * when onTaskComplete runs, so repeated taps don't stack requests.
     */
    private boolean debounce;
    /**
     * Read once in onCreate from the config preferences; rows ask for outage status only when it
     * is true.
     */
    private boolean outageApiEnabled;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        outageApiEnabled = sharedPreferences.getBoolean("outageApiEnabled", false);

        setContentView(R.layout.activity_locations);

        hideMenuLoader();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // The home-as-up slot shows a refresh icon, and onOptionsItemSelected treats a home
            // press as a refresh, not as navigation up.
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_refresh_white);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        List<AccountDetail> accountList = User.getInstance().getAuthorizedUserAccountList();
        if (accountList != null) {
            RecyclerView rvLocations = findViewById(R.id.rv_locations);
            rvLocations.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            rvLocations.setLayoutManager(linearLayoutManager);

            rvLocations.setAdapter(new LocationAdapter(accountList));
            rvLocations.scheduleLayoutAnimation();
        } else {
            // No account list available
            // Return to Login screen
            startActivity(new Intent(this, LoginActivity.class));
            finishAffinity();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // While debounce is set, a home press falls through to the superclass instead of starting
        // a second refresh.
        if (itemId == android.R.id.home && !debounce) {
            showMenuLoader();
            debounce = true;
            getData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void getData() {
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_user_info))
                .listener(TASK_REFRESH_ACCOUNTS, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse data) {
        // The loader and debounce are reset before the status is checked, so a failed refresh
        // leaves the button usable again.
        debounce = false;
        hideMenuLoader();

        switch (taskId) {
            case TASK_REFRESH_ACCOUNTS:
                switch (data.getResponseStatus().getCode()) {
                    case 200:
                        try {
                            final JSONObject responseJson = data.optBodyAsJsonObject();
                            // A body without an accounts array throws JSONException, which is only
                            // logged, leaving User and the shown list as they were.
                            final JSONArray accountsJson = responseJson.getJSONArray("accounts");
                            List<AccountDetail> accounts = JSONUtil.toList(AccountDetail.class, accountsJson);
                            User.getInstance().setAuthorizedUserAccountList(accounts);

                            // The adapter is given the list as User holds it after the set, not
                            // the locally parsed list.
                            final List<AccountDetail> refreshedAccounts = User.getInstance().getAuthorizedUserAccountList();
                            RecyclerView rvLocations = findViewById(R.id.rv_locations);
                            LocationAdapter adapter = (LocationAdapter) rvLocations.getAdapter();
                            // The adapter is null only if none was set in onCreate; otherwise its
                            // list is swapped in place and redrawn.
                            if (adapter == null) {
                                rvLocations.setAdapter(new LocationAdapter(refreshedAccounts));
                            } else {
                                adapter.setLocations(refreshedAccounts);
                            }
                            rvLocations.scheduleLayoutAnimation();
                        } catch (JSONException ex) {
                            Log.e(TAG, "JSONException getting account list", ex);
                            ex.printStackTrace();
                        }

                        break;

                    // A redirect or an unauthorized reply opens the login dialog instead of an
                    // error toast.
                    case 303:
                    case 401:
                        openLoginDialog();
                        break;

                    default:
                        data.displayErrorAsToast(this);
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Holds the account list and its size. A row's position in this list is the index it hands to
     * User.setCurrentAccount.
     */
    public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {
        private List<AccountDetail> locations;
        /**
         * Cached size, updated only in the constructor and in setLocations, so the list must be
         * replaced through setLocations for getItemCount to follow it.
         */
        private int itemCount;
        /**
         * Shared by every row of this adapter; onClick sets it and clears it again within the same
         * call.
         */
        private boolean loading;

        LocationAdapter(List<AccountDetail> accounts) {
            locations = accounts;
            itemCount = locations.size();
        }

        final void setLocations(List<AccountDetail> accounts) {
            locations = accounts;
            itemCount = locations.size();
            // notifyDataSetChanged rebinds every row, which also restarts each row's outage
            // request when outage checks are enabled.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public final LocationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull LocationAdapter.ViewHolder holder, int position) {
            holder.bind(locations.get(position), position);
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView tvAddress;
            private final TextView tvCurrentBalance;
            private final TextView tvAccount;
            private final View tvNoOutage;
            private final View tvOutage;

            /**
             * Position of the account this holder shows. It is set in bind and read both by
             * onClick and by the outage reply check.
             */
            private int index;

            ViewHolder(View v) {
                super(v);

                tvAddress = v.findViewById(R.id.tv_location_addr1);
                tvCurrentBalance = v.findViewById(R.id.tv_location_amount);
                tvAccount = v.findViewById(R.id.tv_account_number);
                tvNoOutage = v.findViewById(R.id.tv_outage_status_no_outage);
                tvOutage = v.findViewById(R.id.tv_outage_status_has_outage);
                v.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                if (!loading) {
                    loading = true;
                    // The current account is chosen by list position, so this adapter's order must
                    // match the list User holds.
                    User.getInstance().setCurrentAccount(index);

                    Intent intent = new Intent(LocationActivity.this, SyncActivity.class);
                    startActivity(intent);

                    loading = false;
                }
            }

            final void bind(final AccountDetail account, final int index) {
                this.index = index;

                final SharedPreferences sharedPreferences = tvCurrentBalance.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);

                // Prepay and external-prepay balances are negated unless the
                // prepayCreditAsNegative config flag is true. For a prepay account with balance
                // 50.00 and 20.00 in processing payments, the amount passed to the formatter is
                // (50.00 - 20.00) × -1 = -30.00.
                double balanceSign = ((account.isPrepay() || account.isExternalPrepay()) && !sharedPreferences.getBoolean("prepayCreditAsNegative", false) ? -1 : 1);
                tvAddress.setText(String.format("%s %s", account.getAddress1(), account.getAddress2()));
                tvCurrentBalance.setText(new CurrencyFormatter('$').format((account.getCurrentBalance() - account.getProcessingPaymentTotal()) * balanceSign));
                tvAccount.setText(getString(R.string.format_account_short, account.getLocation(), account.getCustomer()));

                // Each bind starts a new outage request, so scrolling back to a row fetches its
                // status again; the indicators of the row this holder showed before are cleared.
                tvNoOutage.setVisibility(View.GONE);
                tvOutage.setVisibility(View.GONE);
                // With the flag off, the row keeps both indicators hidden.
                if (outageApiEnabled) {
                    fetchOutageStatus(account);
                }
            }

            private void fetchOutageStatus(final AccountDetail account) {
                // The route is filled with location and customer joined by a dash, so location 12
                // and customer 345 give 12-345.
                new HttpTask(
                        HttpRequestMethod.GET,
                        getString(
                                R.string.route_outage_status,
                                account.getLocation() + "-" + account.getCustomer()
                        )
                ).listener(index, (taskId, result) -> {
                    // A reply for a row this holder no longer shows is dropped.
                    if (taskId == index && result.getResponseStatus().isOK()) {
                        // Reaching here means the holder still shows the row that asked, e.g. a
                        // reply tagged 3 arriving while index is 3. Had the holder been rebound to
                        // position 9, the reply would have been skipped.
                        JSONObject json = result.optBodyAsJsonObject();
                        // A body without a status key counts as GENERAL_ERROR. Like any status
                        // other than NO_OUTAGE or HAS_OUTAGE, it shows neither indicator.
                        final OutageStatus outageStatus =
                                json.has("status") ?
                                        JSONUtil.toModel(
                                                OutageStatusResponse.class,
                                                json
                                        ).getStatus() :
                                        OutageStatus.GENERAL_ERROR;
                        switch (outageStatus) {
                            case NO_OUTAGE:
                                tvNoOutage.setVisibility(View.VISIBLE);
                                break;
                            case HAS_OUTAGE:
                                tvOutage.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }
                    }
                }).execute();
            }
        }
    }
}
