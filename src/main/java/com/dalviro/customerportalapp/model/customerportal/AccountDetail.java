/*
 * Holds one account's identity, address lines, balance figures, plan flags and bill-delivery code
 * as plain mutable properties, each with a getter and setter, plus a toString that prints them
 * all. Until a setter runs, text fields read as null, the two amounts as 0.0 and the flags as
 * false.
 */
package com.dalviro.customerportalapp.model.customerportal;

/**
 * One account (location and customer) the signed-in user may act on. equals and hashCode stay
 * those of Object, because screens key maps by the instance and change billDeliveryPreference in
 * place.
 */
public class AccountDetail {
    /**
     * Kept as text; the account name is location + "-" + customer.
     */
    private String location;
    private String customer;
    private String address1;
    private String address2;
    /**
     * Held as a double with no rounding, so sums of amounts may carry binary fractions; this class
     * never combines it with processingPaymentTotal, which is kept as a separate figure.
     */
    private double currentBalance;
    private double processingPaymentTotal;
    /**
     * The three plan flags are independent booleans; nothing here stops more than one of them from
     * being true at once.
     */
    private boolean prepay;
    private boolean externalPrepay;
    private boolean eft;
    /**
     * One of the BillingPreference codes "N", "Y" or "B".
     */
    private String billDeliveryPreference;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public void setPrepay(boolean prepay) {
        this.prepay = prepay;
    }

    public boolean isExternalPrepay() {
        return externalPrepay;
    }

    public void setExternalPrepay(boolean externalPrepay) {
        this.externalPrepay = externalPrepay;
    }

    public boolean isEft() {
        return eft;
    }

    public void setEft(boolean eft) {
        this.eft = eft;
    }

    public String getBillDeliveryPreference() {
        return billDeliveryPreference;
    }

    /**
     * Stores any string as given, null included; the value is not checked against the three
     * allowed codes here.
     */
    public void setBillDeliveryPreference(String billDeliveryPreference) {
        this.billDeliveryPreference = billDeliveryPreference;
    }

    @Override
    public String toString() {
        // Prints every field, addresses included; strings are wrapped in single quotes, so an
        // unset one shows as 'null', and doubles use Java's default form, e.g. an amount of 12.5
        // prints as 12.5, not 12.50.
        return "AccountDetail{" +
                "location='" + location + '\'' +
                ", customer='" + customer + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", currentBalance=" + currentBalance +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", prepay=" + prepay +
                ", externalPrepay=" + externalPrepay +
                ", eft=" + eft +
                ", billDeliveryPreference='" + billDeliveryPreference + '\'' +
                '}';
    }
}
