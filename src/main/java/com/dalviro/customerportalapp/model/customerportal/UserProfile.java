/*
 * Holds a portal user's contact details and account flags: email, cell phone, full name, a
 * creation date string, SMS and email permissions, and the active, locked and mdmEnabled states.
 * Every field is set and read directly with no validation. The formats of the email and phone
 * values, and which flags go together, are whatever the caller supplies.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class UserProfile {
    private String email;
    private String createDate;
    private String phoneCell;
    private String fullName;
    private boolean allowSms;
    /**
     * active and locked are independent: a profile set both active and locked is stored as is.
     */
    private boolean active;
    private boolean locked;
    private boolean mdmEnabled;
    /**
     * allowEmail and allowSms are kept apart from whether email or phoneCell hold a value, so a
     * true flag with a null contact is accepted.
     */
    private boolean allowEmail;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getPhoneCell() {
        return phoneCell;
    }

    public void setPhoneCell(String phoneCell) {
        this.phoneCell = phoneCell;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isAllowSms() {
        return allowSms;
    }

    public void setAllowSms(boolean allowSms) {
        this.allowSms = allowSms;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isMdmEnabled() {
        return mdmEnabled;
    }

    public void setMdmEnabled(boolean mdmEnabled) {
        this.mdmEnabled = mdmEnabled;
    }

    public boolean isAllowEmail() {
        return allowEmail;
    }

    public void setAllowEmail(boolean allowEmail) {
        this.allowEmail = allowEmail;
    }

    /**
     * Prints all nine fields, contact strings included; these are single-quoted, so a null reads
     * 'null'.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "email='" + email + '\'' +
                ", createDate='" + createDate + '\'' +
                ", phoneCell='" + phoneCell + '\'' +
                ", fullName='" + fullName + '\'' +
                ", allowSms=" + allowSms +
                ", active=" + active +
                ", locked=" + locked +
                ", mdmEnabled=" + mdmEnabled +
                ", allowEmail=" + allowEmail +
                '}';
    }
}
