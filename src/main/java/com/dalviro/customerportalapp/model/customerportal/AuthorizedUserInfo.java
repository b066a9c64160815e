/*
 * Data holder for an authorized user: name, access level, application user id and email, status
 * flags and the accounts the user may reach. Through JSONUtil each setter reads the key named
 * after it, so setApplicationUserId reads "applicationUserId". Boolean flags stay false and
 * strings stay null when their keys are absent. A JSON null for one of the primitive fields makes
 * the whole conversion fail.
 */
package com.dalviro.customerportalapp.model.customerportal;

import java.util.List;

public class AuthorizedUserInfo {
    private String name;
    private String accessLevel;
    /**
     * A JSON integer such as 42 widens into this long when JSONUtil passes it to the setter.
     */
    private long applicationUserId;
    private String applicationUserEmail;
    private boolean multiAccount;
    private boolean passwordExpired;
    private boolean reviewRequired;
    /**
     * When built by JSONUtil this is non-null: setListParam builds AccountDetail elements from the
     * setter's generic type, and passes an empty list when the key is missing or null.
     */
    private List<AccountDetail> accounts;
    private boolean billDeliveryPreferenceReviewRequired;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public long getApplicationUserId() {
        return applicationUserId;
    }

    public void setApplicationUserId(long applicationUserId) {
        this.applicationUserId = applicationUserId;
    }

    public String getApplicationUserEmail() {
        return applicationUserEmail;
    }

    public void setApplicationUserEmail(String applicationUserEmail) {
        this.applicationUserEmail = applicationUserEmail;
    }

    public boolean isMultiAccount() {
        return multiAccount;
    }

    public void setMultiAccount(boolean multiAccount) {
        this.multiAccount = multiAccount;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public boolean isReviewRequired() {
        return reviewRequired;
    }

    public void setReviewRequired(boolean reviewRequired) {
        this.reviewRequired = reviewRequired;
    }

    public List<AccountDetail> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<AccountDetail> accounts) {
        this.accounts = accounts;
    }

    public boolean isBillDeliveryPreferenceReviewRequired() {
        return billDeliveryPreferenceReviewRequired;
    }

    public void setBillDeliveryPreferenceReviewRequired(boolean billDeliveryPreferenceReviewRequired) {
        this.billDeliveryPreferenceReviewRequired = billDeliveryPreferenceReviewRequired;
    }

    @Override
    public String toString() {
        return "AuthorizedUserInfo{" + "name='" + name + '\'' + ", accessLevel='" + accessLevel + '\'' + ", applicationUserId=" + applicationUserId + ", applicationUserEmail='" + applicationUserEmail + '\'' + ", multiAccount=" + multiAccount + ", passwordExpired=" + passwordExpired + ", reviewRequired=" + reviewRequired + ", accounts=" + accounts + ", billDeliveryPreferenceReviewRequired=" + billDeliveryPreferenceReviewRequired + '}';
    }
}
