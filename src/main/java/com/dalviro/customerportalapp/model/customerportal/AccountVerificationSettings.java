/*
 * Four flags, each false unless set. JSONUtil maps each setter to a key by dropping "set" and
 * lowercasing the next letter, so setAllowPhoneNumber reads "allowPhoneNumber", and
 * isAllowPhoneNumber writes the same key back. A missing key leaves its flag false, because
 * setParam then skips the setter.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class AccountVerificationSettings {
    private boolean allowPhoneNumber;
    private boolean allowSocialSecurityNumber;
    private boolean allowStatementAmount;
    private boolean allowSecondaryAccountLookup;

    public boolean isAllowPhoneNumber() {
        return allowPhoneNumber;
    }

    public void setAllowPhoneNumber(boolean allowPhoneNumber) {
        this.allowPhoneNumber = allowPhoneNumber;
    }

    public boolean isAllowSocialSecurityNumber() {
        return allowSocialSecurityNumber;
    }

    public void setAllowSocialSecurityNumber(boolean allowSocialSecurityNumber) {
        this.allowSocialSecurityNumber = allowSocialSecurityNumber;
    }

    public boolean isAllowStatementAmount() {
        return allowStatementAmount;
    }

    public void setAllowStatementAmount(boolean allowStatementAmount) {
        this.allowStatementAmount = allowStatementAmount;
    }

    public boolean isAllowSecondaryAccountLookup() {
        return allowSecondaryAccountLookup;
    }

    public void setAllowSecondaryAccountLookup(boolean allowSecondaryAccountLookup) {
        this.allowSecondaryAccountLookup = allowSecondaryAccountLookup;
    }

    @Override
    public String toString() {
        return "AccountVerificationSettings{" + "allowPhoneNumber=" + allowPhoneNumber + ", allowSocialSecurityNumber=" + allowSocialSecurityNumber + ", allowStatementAmount=" + allowStatementAmount + ", allowSecondaryAccountLookup=" + allowSecondaryAccountLookup + '}';
    }
}
