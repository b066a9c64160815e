/*
 * Data holder for convenience fee settings: whether a fee is allowed, plus a fee amount and a
 * FeeType for checking payments and another pair for non-checking payments. JSONUtil reads each
 * FeeType by enum constant name and each amount as a JSON number.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.FeeType;

public class ConvenienceFee {
    private boolean allowed;
    /**
     * A JSON integer such as 2 widens to 2.0 here. Absent keys leave both fees at 0.0 and allowed
     * false.
     */
    private double checkingFee;
    private FeeType checkingApplicationType;
    private double nonCheckingFee;
    private FeeType nonCheckingApplicationType;

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public double getCheckingFee() {
        return checkingFee;
    }

    public void setCheckingFee(double checkingFee) {
        this.checkingFee = checkingFee;
    }

    public FeeType getCheckingApplicationType() {
        return checkingApplicationType;
    }

    public void setCheckingApplicationType(FeeType checkingApplicationType) {
        this.checkingApplicationType = checkingApplicationType;
    }

    public double getNonCheckingFee() {
        return nonCheckingFee;
    }

    public void setNonCheckingFee(double nonCheckingFee) {
        this.nonCheckingFee = nonCheckingFee;
    }

    public FeeType getNonCheckingApplicationType() {
        return nonCheckingApplicationType;
    }

    public void setNonCheckingApplicationType(FeeType nonCheckingApplicationType) {
        this.nonCheckingApplicationType = nonCheckingApplicationType;
    }

    @Override
    public String toString() {
        return "ConvenienceFee{" + "allowed=" + allowed + ", checkingFee=" + checkingFee + ", checkingApplicationType=" + checkingApplicationType + ", nonCheckingFee=" + nonCheckingFee + ", nonCheckingApplicationType=" + nonCheckingApplicationType + '}';
    }
}
