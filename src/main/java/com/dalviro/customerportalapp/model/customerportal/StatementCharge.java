/*
 * Pairs a service name with that service's total on a statement as a mutable bean; toString prints
 * both, and nothing here checks the service name or the sign of the total.
 */
package com.dalviro.customerportalapp.model.customerportal;

/**
 * One service's total on a statement.
 */
public class StatementCharge {
    /**
     * A service name such as WATER_SEWER.
     */
    private String serviceType;
    private double total;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "StatementCharge{" +
                "serviceType='" + serviceType + '\'' +
                ", total=" + total +
                '}';
    }
}
