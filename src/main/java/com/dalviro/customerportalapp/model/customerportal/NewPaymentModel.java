package com.dalviro.customerportalapp.model.customerportal;

/**
 * The payment being built on the payment screens; it is never parsed from JSON. Unset values read
 * as null, or 0 for the amount.
 */
public class NewPaymentModel {
    private PaymentMethod paymentMethod;
    /**
     * ISO date, "yyyy-MM-dd".
     */
    private String paymentDate;
    /**
     * Starts at 0, so an amount of 0 cannot be told apart from one that was never set.
     */
    private double amount;
    /**
     * Null when the payment goes to the account rather than to a deposit.
     */
    private Long depositId;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * The value is boxed, so unboxing it to long while it is null throws NullPointerException.
     */
    public Long getDepositId() {
        return depositId;
    }

    public void setDepositId(Long depositId) {
        this.depositId = depositId;
    }

    /**
     * Prints paymentMethod through its own toString, which includes the full token.
     */
    @Override
    public String toString() {
        return "NewPaymentModel{" +
                "paymentMethod=" + paymentMethod +
                ", paymentDate='" + paymentDate + '\'' +
                ", amount=" + amount +
                ", depositId=" + depositId +
                '}';
    }
}
