// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): the entered card data.
package com.bolt.consumersdk.domain;

/**
 * Card data collected from the SDK's fields; any value not set reads as null.
 */
public class CCConsumerCardInfo {

    private String cardNumber;
    /**
     * "MM/YY".
     */
    private String expirationDate;
    private String cvv;

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Digits only for a card, or "routing/account" for a bank account.
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * "12/27" gives "1227".
     */
    public String getExpirationDateWithoutSeparator() {
        return expirationDate == null ? null : expirationDate.replace("/", "");
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
