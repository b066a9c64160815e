/*
 * Shows the signed-in user's customer accounts as a list of cards and lets the user mark one as
 * default or detach it. Creating the screen starts a GET request for the accounts, and its
 * response builds an AccountAdapter over the returned JSON array. Each card's ViewHolder owns a
 * popup menu, sends its own PATCH requests and receives their results, so the activity's callback
 * only handles the list request. A menu loader is shown while a request runs and is hidden when
 * its result arrives.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Activity dedicated to manage user accounts
 */
public class ManageAccountsActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    /**
     * Task ids tag each HttpTask so a shared callback can tell which request finished. The
     * activity listens for TASK_GET_ACCOUNTS, and the card holders listen for the other two.
     */
    private static final int TASK_GET_ACCOUNTS = 1;
    private static final int TASK_SET_DEFAULT = 2;
    private static final int TASK_DETACH_ACCOUNT = 3;

    private static final String TAG = ManageAccountsActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The content view is set before the superclass onCreate runs, so the layout is already in
        // place during that call.
        setContentView(R.layout.activity_manage_accounts);
        super.onCreate(savedInstanceState);
        // The loader stays visible until onGetAccounts hides it when the account request returns.
        showMenuLoader();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else Log.w(TAG, "Could not get ActionBar");

        recyclerView = findViewById(R.id.rv_accounts);
        // A fixed size lets the RecyclerView skip measuring itself again when a card is removed on
        // detach.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        getData();
    }

    @Override
    protected final void getData() {
        // The route string is formatted with the current user's id, and the result comes back
        // through onTaskComplete tagged TASK_GET_ACCOUNTS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_profile_accounts, User.getInstance().getId()))
                .listener(TASK_GET_ACCOUNTS, this).execute();
    }

    @Override
    public final void onTaskComplete(int id, HttpResponse result) {
        // Other ids are ignored here because the set-default and detach requests report to the
        // ViewHolder that started them.
        if (id == TASK_GET_ACCOUNTS) onGetAccounts(result);
    }

    @Override
    public final void onBackPressed() {
        // Finishes the activity directly, the same as the toolbar up arrow below.
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } return false;
    }

    /**
     * This method will be called when the task to get the accounts will finish execution
     * @param result http response
     */
    private void onGetAccounts(HttpResponse result) {
        // The loader is hidden first, so it goes away whatever the status code is.
        hideMenuLoader();

        switch (result.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                JSONArray array = result.optBodyAsJsonArray();

                // An empty array leaves the list without an adapter, so no cards appear and no
                // retry is offered.
                if (array.length() < 1) return;

                recyclerView.setAdapter(new AccountAdapter(array));
                recyclerView.scheduleLayoutAnimation();
                break;
            // A see-other or unauthorized status is handled as a lost session and opens the login
            // dialog instead of showing an error.
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                result.displayErrorAsToast(this);
                // Any other status shows the response's error as a toast and then offers a retry.
                showRetry();
        }
    }

    /* ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
     *                                  ACCOUNT ADAPTER
     * ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
     */

    /**
     * Adapter dedicated to inflate accounts into cards
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
        /**
         * Caches the array length. removeElementAtIndex keeps it in step, so getItemCount never
         * reads the array again.
         */
        private int itemCount;
        private final JSONArray accounts;

        AccountAdapter(JSONArray accounts) {
            this.accounts = accounts;
            itemCount = this.accounts.length();
        }

        /**
         * Removes an element from the adapter
         * @param index of the element to be removed
         */
        final void removeElementAtIndex(int index) {
            // The array itself is changed, so every later position moves down by one. For example,
            // with four accounts, detaching index 1 leaves three: notifyItemRemoved(1) animates
            // the card out, and notifyItemRangeChanged(1, 3) rebinds the cards after it so their
            // holders read their new JSON objects.
            accounts.remove(index);
            itemCount = accounts.length();
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, itemCount);
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_account, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {
                // A JSON object without customer, customerId or defaultAccount makes bind throw.
                // The exception is only logged, so the card keeps whatever was set before the
                // field that failed.
                holder.bind(accounts.optJSONObject(position));
            } catch (JSONException je) {
                Log.e(TAG, "JSONException binding ViewHolder at index " + position, je);
            }
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        /**
         * ViewHolder for the AccountAdapter
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                PopupMenu.OnMenuItemClickListener, AsyncTaskListener<HttpResponse> {
            /**
             * Taken from the bound JSON and read when a menu item is tapped, so each request
             * targets the account shown on this card at that moment.
             */
            private long customerId;
            /** The position of the card whose detach was tapped. */
            private int detachIndex;
            private final PopupMenu popupMenu;
            private final TextView tvDefault;
            private final TextView tvAccountName;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDefault = itemView.findViewById(R.id.tv_default_account);
                tvAccountName = itemView.findViewById(R.id.tv_account_name);

                ImageButton btnMore = itemView.findViewById(R.id.btn_more);
                btnMore.setOnClickListener(this);

                // Each holder builds its own popup anchored to its more button, and tapping the
                // button only shows it.
                popupMenu = new PopupMenu(ManageAccountsActivity.this, btnMore);
                popupMenu.inflate(R.menu.account_more_popup);
                popupMenu.setOnMenuItemClickListener(this);
            }

            /**
             * Bind the element of JSON in input to this holder
             * @param element to bind
             * @throws JSONException when an error in the mapping occurs
             */
            final void bind(JSONObject element) throws JSONException {
                // The name line joins the required customer field with fullName, which may be
                // absent without raising an exception.
                tvAccountName.setText(getString(R.string.format_account_name,
                        element.getString("customer"), element.optString("fullName")));
                customerId = element.getLong("customerId");
                tvDefault.setVisibility(element.getBoolean("defaultAccount") ? VISIBLE : GONE);
            }

            @Override
            public final void onClick(View v) {
                popupMenu.show();
            }

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.make_default) {
                    ManageAccountsActivity.this.showMenuLoader();
                    // Both the user id and this card's customer id go into the route, and this
                    // holder receives the result instead of the activity.
                    new HttpTask(HttpRequestMethod.PATCH, getString(R.string.route_set_default,
                            User.getInstance().getId(), customerId))
                            .listener(TASK_SET_DEFAULT, this).execute(); return true;
                }

                if (id == R.id.detach_account) {
                    // The position is captured before the request starts, so the completion
                    // handler removes the card that was tapped.
                    detachIndex = getAdapterPosition();
                    ManageAccountsActivity.this.showMenuLoader();
                    new HttpTask(HttpRequestMethod.PATCH, getString(R.string.route_detach_customer,
                            User.getInstance().getId(), customerId))
                            .listener(TASK_DETACH_ACCOUNT, this).execute(); return true;
                } return false;
            }

            @Override
            public final void onTaskComplete(int id, HttpResponse result) {
                // Calls the superclass hideMenuLoader, so the loader is hidden for every result,
                // whether it succeeded or not.
                ManageAccountsActivity.super.hideMenuLoader();

                switch (id) {
                    case TASK_SET_DEFAULT:
                        switch (result.getResponseStatus().getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                // set default
                                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                                    recyclerView.getChildAt(i).findViewById(R.id.tv_default_account)
                                            .setVisibility(GONE);
                                } tvDefault.setVisibility(VISIBLE); break;
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                openLoginDialog();
                                break;
                            // A failed request leaves the default labels as they were.
                            default:
                                result.displayErrorAsToast(ManageAccountsActivity.this);
                        } break;
                    case TASK_DETACH_ACCOUNT:
                        switch (result.getResponseStatus().getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                // The position is the one read when the menu was tapped, so the
                                // card removed is the one detached, even if this holder shows
                                // another by now.
                                removeElementAtIndex(detachIndex);
                                // A long toast confirms the detach after the card has been
                                // removed.
                                Toast.makeText(ManageAccountsActivity.this,
                                        R.string.toast_account_detached, Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                openLoginDialog();
                                break;
                            default:
                                result.displayErrorAsToast(ManageAccountsActivity.this);
                                break;
                        }
                }
            }
        }
    }
}
