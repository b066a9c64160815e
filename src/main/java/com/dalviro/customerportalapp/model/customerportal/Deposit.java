package com.dalviro.customerportalapp.model.customerportal;

/**
 * A deposit the account can pay toward; an option is offered only while the balance is above 0.
 */
public class Deposit {
    /**
     * NewPaymentModel holds a deposit id as a Long, and this int widens to it without loss.
     */
    private int id;
    /**
     * The above-0 test is exact, so a leftover such as 0.0000001 still counts as a balance to pay.
     */
    private double balance;
    /**
     * A service name such as WATER_SEWER; it is shown lowercased and capitalized.
     */
    private String serviceType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public String toString() {
        return "Deposit{" +
                "id=" + id +
                ", balance=" + balance +
                ", serviceType='" + serviceType + '\'' +
                '}';
    }
}
