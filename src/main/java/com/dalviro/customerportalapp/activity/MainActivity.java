/*
 * Hosts the signed-in account's screens as fragments behind a navigation drawer. fragmentHistory
 * holds menu item ids in visit order. It starts one entry ahead of the fragment back stack,
 * because the first dashboard gets no back-stack entry. Picking a drawer item pushes its id, and
 * the fragment swap waits until the drawer has closed. Back fades the container out, pops the back
 * stack and the history together, then fades back in; at the root it takes two presses to leave.
 * The logout and locations items leave this activity instead of showing a fragment, and config
 * flags hide optional items.
 */
package com.dalviro.customerportalapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.AboutFragment;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.fragment.OutageFragment;
import com.dalviro.customerportalapp.fragment.PaymentHistoryFragment;
import com.dalviro.customerportalapp.fragment.PaymentMethodsFragment;
import com.dalviro.customerportalapp.fragment.ProfileFragment;
import com.dalviro.customerportalapp.fragment.RequestServiceFragment;
import com.dalviro.customerportalapp.fragment.SharedDocumentsFragment;
import com.dalviro.customerportalapp.fragment.StatementHistoryFragment;
import com.dalviro.customerportalapp.fragment.UsageFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View navHeader;
    private View fragmentContainer;
    /**
     * Scratch bundle used only to carry the history into the saved state.
     */
    private Bundle state;
    /**
     * Menu item ids of visited screens, with the one shown on top. For example, [current
     * statement, usage, profile] sits over two back-stack entries.
     */
    private Stack<Integer> fragmentHistory;
    /**
     * Set when a new drawer item is picked, and consumed by the drawer-closed listener, which then
     * runs swapFragment.
     */
    private boolean swapFragmentOnDrawerClose;
    /**
     * Set by the first back press at the root, and cleared whenever a different drawer item is
     * picked.
     */
    private boolean backPressClosesApp;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Everything below reads User.getInstance(), so without a user the activity finishes its
        // task and returns before touching any view.
        if (User.getInstance() == null) {
            Log.e(TAG, "User was null");
            finishAffinity();
            return;
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = drawerLayout.findViewById(R.id.nav_view);
        fragmentHistory = new Stack<>();
        // Must run before the header texts are set below, since it inflates navHeader.
        setupNavigationDrawer();

        state = new Bundle();
        swapFragmentOnDrawerClose = false;
        backPressClosesApp = false;
        fragmentContainer = findViewById(R.id.fragment_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        ((TextView) navHeader.findViewById(R.id.tv_account_number))
                .setText(
                        getString(R.string.title_account_number,
                                User.getInstance().getAccountName()));
        ((TextView) navHeader.findViewById(R.id.tv_navbar_address))
                .setText(new CapitalizeWordsFormatter()
                        .format(
                                String.format("%s %s",
                                        User.getInstance().getCurrentAccount().getAddress1(),
                                        User.getInstance().getCurrentAccount().getAddress2()
                                )
                        ));

        // Only a first start adds the dashboard. After recreation, the restored fragment is kept
        // and the history comes from the saved state.
        if (savedInstanceState == null) {
            // Load DashboardFragment by default
            Fragment fragment = new DashboardFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            // The dashboard gets a history entry but no back-stack entry, which is why history
            // starts one longer than the back stack.
            fragmentHistory.push(R.id.nav_current_statement);
            navigationView.getMenu().findItem(R.id.nav_current_statement).setChecked(true);
        } else {
            // The fragment back stack is restored by the system, so the history saved with it is too.
            fragmentHistory.addAll(savedInstanceState.getIntegerArrayList("fragmentHistory"));
        }

        // The menu is inflated again on recreation, so the options are set on every start.
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);

        // Disable nav options if they aren't enabled
        navigationView.getMenu().findItem(R.id.nav_request_service).setVisible(sp.getBoolean("serviceRequestsEnabled", false));
        navigationView.getMenu().findItem(R.id.nav_docs).setVisible(sp.getBoolean("documentSharingEnabled", false));
        // Unlike the other optional items, payment methods stay visible when the flag is absent.
        navigationView.getMenu().findItem(R.id.nav_payment_methods).setVisible(sp.getBoolean("sitePaymentsEnabled", true));
        navigationView.getMenu().findItem(R.id.nav_outage).setVisible(sp.getBoolean("outageApiEnabled", false));
    } // onCreate()

    @Override
    public void onDestroy() {
        super.onDestroy();
    } // onDestroy()

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // The history is saved with the fragment back stack, which the system saves and restores.
        state.putIntegerArrayList("fragmentHistory", new ArrayList<>(fragmentHistory));
        // outState receives the history under fragmentHistory, which onCreate reads back whenever
        // savedInstanceState is not null.
        outState.putAll(state);
        super.onSaveInstanceState(outState);
    } // onSaveInstanceState()

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected()

    @Override
    public final void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Go to last visited fragment
            fragmentContainer.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (fragmentHistory.size() > 0) {
                                // One back-stack entry and one history id are popped together, and
                                // the item checked in the drawer follows the new top of history.
                                getSupportFragmentManager().popBackStack();
                                fragmentHistory.pop();
                                navigationView.setCheckedItem(fragmentHistory.peek());
                                // The animator keeps its listener across animations, so it is
                                // cleared before fading back in; otherwise the fade-in's end would
                                // run this pop again.
                                fragmentContainer.animate()
                                        .setListener(null)
                                        .setDuration(300)
                                        .alpha(1f);
                            }
                        }
                    });
        } else {
            // Close the app
            if (!backPressClosesApp) {
                Toast.makeText(this, R.string.toast_close_warning, Toast.LENGTH_SHORT).show();
                backPressClosesApp = true;
            } else {
                super.onBackPressed();
            }
        }
    } // onBackPressed()

    //<editor-fold desc="Helper methods">
    private void setupNavigationDrawer() {
        // Setup menu listeners
        navHeader = navigationView.inflateHeaderView(R.layout.nav_header);

        // Update username display
        TextView textView = navHeader.findViewById(R.id.tv_nav_username);
        // Runs from onCreate after the user null check, so User.getInstance() is set here.
        String name = new CapitalizeWordsFormatter().format(User.getInstance().getName());
        if (textView != null) {
            textView.setText(name);
        }

        // Single-location users don't get the Locations item, whose screen chooses among accounts.
        if (!User.getInstance().isMultiLocation()) {
            // Remove Locations
            navigationView.getMenu().findItem(R.id.nav_locations).setVisible(false);
        }

        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The fragment swap runs only after the drawer has finished closing, not during
                // the drawer's closing animation.
                if (swapFragmentOnDrawerClose) {
                    swapFragmentOnDrawerClose = false;
                    swapFragment();
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            menuItem.setChecked(true);
            // Picking the item already on top pushes nothing and sets no swap flag, so the drawer
            // just closes.
            if (menuItem.getItemId() != fragmentHistory.peek()) {
                fragmentHistory.push(menuItem.getItemId());
                // The loading view is shown right away, while the swap itself waits for
                // onDrawerClosed.
                findViewById(R.id.nav_loading).setVisibility(View.VISIBLE);
                swapFragmentOnDrawerClose = true;
                backPressClosesApp = false;
            }
            drawerLayout.closeDrawers();
            return true;
        });
    } // setupNavigationDrawer()

    private void swapFragment() {
        // The id to show is the top of history, pushed by the item listener before the drawer
        // closed.
        Integer item = fragmentHistory.peek();

        // Logout and Locations are pushed onto history like other items but add no back-stack
        // entry, since both leave this activity.
        if (item == R.id.nav_logout) {
            logout(this);
        } else if (item == R.id.nav_locations) {
            startActivity(new Intent(this, LocationActivity.class));
            finishAffinity();
        } else {
            // Everything else is some other fragment
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragment_container, getFragmentFromId(item))
                    .commit();
        }
    } // swapFragment()

    /**
     * Maps each fragment menu id to a new fragment instance. Any other id, logout and locations
     * included, throws a NullPointerException that names the id.
     */
    private Fragment getFragmentFromId(int id) {
        if (id == R.id.nav_current_statement) {
            return new DashboardFragment();
        } else if (id == R.id.nav_usage) {
            return new UsageFragment();
        } else if (id == R.id.nav_statement_history) {
            return new StatementHistoryFragment();
        } else if (id == R.id.nav_payments) {
            return new PaymentHistoryFragment();
        } else if (id == R.id.nav_payment_methods) {
            return new PaymentMethodsFragment();
        } else if (id == R.id.nav_profile) {
            return new ProfileFragment();
        } else if (id == R.id.nav_request_service) {
            return new RequestServiceFragment();
        } else if (id == R.id.nav_about) {
            return new AboutFragment();
        } else if (id == R.id.nav_docs) {
            return new SharedDocumentsFragment();
        } else if (id == R.id.nav_outage) {
            return new OutageFragment();
        } else {
            throw new NullPointerException("No fragment associated with id " + id);
        }
    } // getFragmentFromId()

    /**
     * Static and package-visible, so it works with any Activity passed in. The logout GET is
     * started without a listener, and only then are User, the session preferences and the
     * manager's cookies cleared. The login screen opens in a new task, and the calling task is
     * finished.
     */
    static void logout(Activity activity) {
        new HttpTask(HttpRequestMethod.GET, activity.getString(R.string.route_logout)).execute();

        User.clear();
        SharedPreferences.Editor cookieEditor = activity.getSharedPreferences("session", MODE_PRIVATE).edit();
        cookieEditor.clear();
        cookieEditor.apply();

        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK leaves the login screen as the only activity in its task, so
        // back can't return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        CustomerPortalManager.getInstance().clearCookies();

        activity.finishAffinity();
    } // logout()
    //</editor-fold>
} // class
