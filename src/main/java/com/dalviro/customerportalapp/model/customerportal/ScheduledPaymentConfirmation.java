/*
 * Holds the result of a payment request: an accepted flag, a message text, an authorization code,
 * a quick-pay flag and a confirmation number.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class ScheduledPaymentConfirmation {
    /**
     * Defaults to false, so an object whose setter was never called reads as not accepted. The
     * string fields stay null whatever this flag holds.
     */
    private boolean accepted;
    private String text;
    private String authorizationCode;
    private boolean quickPay;
    private String confirmationNumber;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public boolean isQuickPay() {
        return quickPay;
    }

    public void setQuickPay(boolean quickPay) {
        this.quickPay = quickPay;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }
}
