/*
 * Keeps one process-wide User that initialize creates, getInstance returns, exists tests for and
 * clear drops. The user carries a list of authorized accounts and an index into it, starting at 0.
 * getCurrentAccount and the location, customer and account-name getters all read the entry at that
 * index. id and isMultiLocation are fixed at construction, while name, email, the list and the
 * index can change.
 */
package com.dalviro.customerportalapp.model;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.net.CustomerPortalManager;

import java.util.List;

public final class User {

    private static final String TAG = "User";

    private static User instance;

    private final long id;
    private String name;
    private String email;
    private final boolean isMultiLocation;
    private List<AccountDetail> authorizedUserAccountList;
    private int currentAccountIndex;

    private User(long id, String name, String email, boolean isMultiLocation,
            List<AccountDetail> authorizedUserAccountList, int currentAccountIndex) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.isMultiLocation = isMultiLocation;
        this.authorizedUserAccountList = authorizedUserAccountList;
        this.currentAccountIndex = currentAccountIndex;
    }

    public static User initialize(long id, String name, String email, boolean isMultiLocation,
            List<AccountDetail> authorizedUserAccountList) {
        // A second call replaces the earlier user entirely, with the index reset to 0; the
        // overwrite is only logged.
        if (instance != null) {
            Log.w(TAG, "User is already initialized, overwriting.");
        }

        instance = new User(id, name, email, isMultiLocation, authorizedUserAccountList, 0);
        return instance;
    }

    public static User getInstance() {
        // Returns null before initialize or after clear; the warning does not stop that.
        if (instance == null) {
            Log.w(TAG, "User has not been initialized");
        }

        return instance;
    }

    public static boolean exists() {
        return instance != null;
    }

    public static void clear() {
        // Clearing also sets the manager's override host to null before dropping the user.
        CustomerPortalManager.getInstance().setOverrideHost(null);
        instance = null;
    }

    /**
     * The index is stored unchecked; a value outside the list, or an empty list, fails only when
     * getCurrentAccount reads it.
     */
    public final void setCurrentAccount(int accountIndex) {
        this.currentAccountIndex = accountIndex;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final AccountDetail getCurrentAccount() {
        return authorizedUserAccountList.get(currentAccountIndex);
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final boolean isMultiLocation() {
        return isMultiLocation;
    }

    public final String getCurrentLocation() {
        return getCurrentAccount().getLocation();
    }

    public final String getCurrentCustomer() {
        return getCurrentAccount().getCustomer();
    }

    /**
     * Joins location and customer with a hyphen, e.g. location "12" and customer "345" give
     * "12-345".
     */
    public final String getAccountName() {
        return getCurrentLocation() + "-" + getCurrentCustomer();
    }

    public void setAuthorizedUserAccountList(List<AccountDetail> authorizedUserAccountList) {
        this.authorizedUserAccountList = authorizedUserAccountList;
    }

    public final List<AccountDetail> getAuthorizedUserAccountList() {
        return authorizedUserAccountList;
    }
}
