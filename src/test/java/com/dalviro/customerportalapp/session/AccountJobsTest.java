/*
 * Follows a user with two accounts from sign-in through the account list and the sync screen to
 * the main screen, and back to the list from the drawer. row reads a laid-out row of the list.
 * pick taps a row and follows the sync screen to the main screen. The second test checks that a
 * row holder bound again to another account shows only that account's outage state.
 */
package com.dalviro.customerportalapp.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.PortalTestCase;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.*;
import com.dalviro.customerportalapp.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4 choose or switch account and J5 account sync, with the two-account user. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends PortalTestCase {

    @Test
    public void picksRefreshesAndSwitchesAccounts() {
        // With two accounts, sign-in leads to the account list instead of the main screen.
        Intent list = nextStarted(typeSignIn(launcher(), "morgan@example.com", "Password2"));
        assertEquals(LocationActivity.class.getName(), list.getComponent().getClassName());
        LocationActivity locations = open(list);
        // Each row fetches its own outage state, so the wait covers both rows: the first has an
        // outage and the second has none.
        waitFor(() -> row(locations, 0).findViewById(R.id.tv_outage_status_has_outage).isShown()
                && row(locations, 1).findViewById(R.id.tv_outage_status_no_outage).isShown());
        assertTrue(text(row(locations, 0), R.id.tv_account_number).endsWith("100210-3002"));
        assertEquals("$96.18", text(row(locations, 0), R.id.tv_location_amount));

        // The balance is changed on the server, and the home menu item then refreshes the list to
        // show it.
        record("accounts", "customer", "3003").put("currentBalance", 70.0);
        shadowOf(locations).clickMenuItem(android.R.id.home);
        waitFor(() -> text(row(locations, 1), R.id.tv_location_amount).equals("$70.00"));

        MainActivity main = pick(locations, 1);
        assertEquals("100220-3003", User.getInstance().getAccountName());
        assertTrue(text(main, R.id.tv_account_number).endsWith("100220-3003"));
        // Picking the account also stamps its last refresh on the server.
        assertNotNull(record("accounts", "customer", "3003").get("lastRefresh"));

        drawer(main, R.id.nav_locations);
        // Opening the list from the drawer finishes the main screen.
        LocationActivity again = open(nextStarted(main));
        assertTrue(main.isFinishing());
        waitFor(() -> again.<RecyclerView>findViewById(R.id.rv_locations).getChildCount() == 2);
        pick(again, 0);
        assertEquals("100210-3002", User.getInstance().getAccountName());
    }

    /** A row's holder bound to the other account, as scrolling does, shows only that one's outage state. */
    @Test
    @SuppressWarnings("unchecked")
    public void reboundRowShowsItsOwnOutage() {
        LocationActivity locations = open(nextStarted(typeSignIn(launcher(), "morgan@example.com", "Password2")));
        RecyclerView list = locations.findViewById(R.id.rv_locations);
        waitFor(() -> row(locations, 0).findViewById(R.id.tv_outage_status_has_outage).isShown());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        // Binding the holder to position 0 and then 1 started a fetch for each, and both end here.
        // The holder must then show position 1's no-outage state, not the late outage reply for
        // position 0.
        finishRequests();
        settle();
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.tv_outage_status_has_outage).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tv_outage_status_no_outage).getVisibility());
    }

    /** Taps a row and follows the sync screen, which polls until the account is ready. */
    static MainActivity pick(LocationActivity locations, int index) {
        row(locations, index).performClick();
        SyncActivity sync = open(nextStarted(locations));
        Intent main = nextStarted(sync);
        // The sync screen finishes itself once it starts the main screen.
        assertTrue(sync.isFinishing());
        return open(main);
    }

    static View row(LocationActivity locations, int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // wait for the rows first.
        return locations.<RecyclerView>findViewById(R.id.rv_locations).findViewHolderForAdapterPosition(index).itemView;
    }
}
