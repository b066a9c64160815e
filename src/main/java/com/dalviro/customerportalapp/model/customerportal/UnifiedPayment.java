/*
 * Carries one payment-history row as plain mutable properties with getters and setters and a
 * toString that prints all of them; unset text reads as null, the id and amount as 0 and autopay
 * as false.
 */
package com.dalviro.customerportalapp.model.customerportal;

/**
 * One row of payment history, scheduled, processed or canceled alike.
 */
public class UnifiedPayment {
    /**
     * A long, unlike Deposit's int id, so row ids above Integer.MAX_VALUE still fit.
     */
    private long id;
    private double amount;
    /**
     * Kept as the server's text; nothing here parses the date or checks its format.
     */
    private String paymentDate;
    /**
     * "Pending", "Canceled", "Failure" or another status text from the server.
     */
    private String status;
    private String confirmationNumber;
    private String source;
    private boolean autopay;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any text, null included, with no check against the listed statuses.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Independent of status: nothing here ties the autopay flag to whether the row is pending,
     * processed or canceled.
     */
    public boolean isAutopay() {
        return autopay;
    }

    public void setAutopay(boolean autopay) {
        this.autopay = autopay;
    }

    @Override
    public String toString() {
        return "UnifiedPayment{" +
                "id=" + id +
                ", amount=" + amount +
                ", paymentDate='" + paymentDate + '\'' +
                ", status='" + status + '\'' +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", source='" + source + '\'' +
                ", autopay=" + autopay +
                '}';
    }
}
