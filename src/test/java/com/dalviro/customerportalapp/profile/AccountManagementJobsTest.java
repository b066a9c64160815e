/*
 * Two account-management jobs for a user with two linked accounts, both started from the drawer's
 * Profile screen. The first moves each account off its loaded bill-delivery choice and checks the
 * stored flags after one confirm. The second uses a row's popup menu to make the other account the
 * default and then detach the old default. It then adds a third account, first with a wrong SSN
 * and then with the right one. Each change is checked both on screen and in the stored records.
 */
package com.dalviro.customerportalapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.AddAccountActivity;
import com.dalviro.customerportalapp.activity.BillingPreferencesActivity;
import com.dalviro.customerportalapp.activity.ManageAccountsActivity;
import com.dalviro.customerportalapp.fragment.ProfileFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementJobsTest extends ProfileTestCase {

    /** J16: paper / email / both per account, saved in one request. */
    @Test
    public void savesBillDeliveryPerAccount() {
        BillingPreferencesActivity prefs = press(openProfile(signInMorgan()), R.id.btn_manage_paperless);
        ViewGroup rows = prefs.findViewById(R.id.layout_locations);
        // Row order is not assumed; each row is told apart by its account text below.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            boolean first = text(row, R.id.tv_account).contains("100210");
            // as loaded: 100210-3002 paper, 100220-3003 both
            assertEquals(true, ((RadioButton) row.findViewById(first ? R.id.rb_paper : R.id.rb_both)).isChecked());
            row.findViewById(first ? R.id.rb_email : R.id.rb_paper).performClick();
        }
        prefs.findViewById(R.id.btn_confirm).performClick();
        // Waiting for the screen to finish keeps the toast and record checks after the save.
        waitFor(prefs::isFinishing);
        assertEquals("Preferences saved", ShadowToast.getTextOfLatestToast());
        // The stored flag is Y for the account moved to email and N for the one moved to paper.
        assertEquals("Y", record("accounts", "customer", "3002").get("billDeliveryPreference"));
        assertEquals("N", record("accounts", "customer", "3003").get("billDeliveryPreference"));
    }

    /** J17: list the linked accounts, make one the default, detach another, add one (first with a wrong SSN). */
    @Test
    public void managesAndAddsAccounts() {
        ProfileFragment profile = openProfile(signInMorgan());
        ManageAccountsActivity manage = press(profile, R.id.btn_view_accounts);
        RecyclerView list = manage.findViewById(R.id.rv_accounts);
        // rows waits for both rows; the first is the current default, as its visible badge
        // confirms.
        View morgan = rows(list, 2).getChildAt(0), mill = list.getChildAt(1);
        assertEquals("3002 - Morgan Multi", text(morgan, R.id.tv_account_name));
        assertEquals(View.VISIBLE, morgan.findViewById(R.id.tv_default_account).getVisibility());

        choose(mill, R.id.make_default);
        waitFor(() -> mill.findViewById(R.id.tv_default_account).getVisibility() == View.VISIBLE);
        // Both badges are checked, because making one account the default must also clear the
        // other's badge.
        assertEquals(View.GONE, morgan.findViewById(R.id.tv_default_account).getVisibility());
        assertEquals("100220-3003", record("users", "id", 2L).get("defaultAccount"));

        choose(morgan, R.id.detach_account);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Account removed", ShadowToast.getTextOfLatestToast());
        // After the detach, the user keeps only the new default account.
        assertEquals(List.of("100220-3003"), record("users", "id", 2L).get("accounts"));

        // Add account is opened from the profile screen, not from the manage screen.
        AddAccountActivity add = press(profile, R.id.btn_add_account);
        type(add, R.id.et_location_number, "100250");
        type(add, R.id.et_customer_number, "3006");
        EditText ssn = add.findViewById(R.id.et_ssn);
        ssn.setText("9999");
        add.findViewById(R.id.btn_add_account).performClick();
        // A wrong SSN puts an error on its field and leaves the screen open. Waiting on getError
        // lets the request finish first.
        waitFor(() -> ssn.getError() != null);
        assertFalse(add.isFinishing());
        ssn.setText("4321");
        add.findViewById(R.id.btn_add_account).performClick();
        waitFor(add::isFinishing);
        assertEquals("Account added", ShadowToast.getTextOfLatestToast());
        // The new account is appended after the remaining one, in location-customer form.
        assertEquals(List.of("100220-3003", "100250-3006"), record("users", "id", 2L).get("accounts"));
    }

    /** Opens the row's "more" menu and picks the item. */
    static void choose(View row, int item) {
        // The click shows a PopupMenu, and Robolectric keeps the latest one. Its listener is then
        // called with the chosen item, as a tap on that item would do.
        row.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
