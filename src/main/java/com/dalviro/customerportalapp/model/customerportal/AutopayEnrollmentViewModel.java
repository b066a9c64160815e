/*
 * Data holder for an autopay enrollment: active state, payment token and source, two enum
 * settings, provider host, available payment methods, a convenience fee, the next autopay date as
 * a string, existing payment count and total, and monthly limit and days-prior settings. JSONUtil
 * fills it setter by setter, recursing into ConvenienceFee as a nested object and into each
 * PaymentMethod as a list element.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;

import java.util.List;

public class AutopayEnrollmentViewModel {
    private boolean active;
    private long paymentTokenId;
    private String source;
    private String description;
    /**
     * Both enum fields are read by exact constant name through valueOf; a name that matches no
     * constant fails the whole model in toModel.
     */
    private PaymentRestriction paymentRestriction;
    private AutopaySource autopaySource;
    private String paymentProviderHost;
    /**
     * Non-null after toModel: a missing or null key gives an empty list, and the element class
     * PaymentMethod comes from the setter's generic parameter.
     */
    private List<PaymentMethod> paymentMethods;
    /**
     * Built by a recursive toModel on the nested object; a JSON null leaves it null.
     */
    private ConvenienceFee convenienceFee;
    private String nextAutopayDate;
    /**
     * A fractional JSON value cannot narrow to int, so reflection rejects it and toModel fails.
     */
    private int existingPaymentCount;
    /**
     * A whole-number JSON total such as 40 arrives as an integer and widens to 40.0 on this double
     * setter.
     */
    private double existingPaymentTotal;
    private boolean enableMonthlyLimit;

    /**
     * Its key is "ccMonthlyLimit", because JSONUtil lowercases only the first letter after the
     * prefix, in both directions.
     */
    private double ccMonthlyLimit;
    private int autopayDaysPrior;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getPaymentTokenId() {
        return paymentTokenId;
    }

    public void setPaymentTokenId(long paymentTokenId) {
        this.paymentTokenId = paymentTokenId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PaymentRestriction getPaymentRestriction() {
        return paymentRestriction;
    }

    public void setPaymentRestriction(PaymentRestriction paymentRestriction) {
        this.paymentRestriction = paymentRestriction;
    }

    public AutopaySource getAutopaySource() {
        return autopaySource;
    }

    public void setAutopaySource(AutopaySource autopaySource) {
        this.autopaySource = autopaySource;
    }

    public String getPaymentProviderHost() {
        return paymentProviderHost;
    }

    public void setPaymentProviderHost(String paymentProviderHost) {
        this.paymentProviderHost = paymentProviderHost;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public ConvenienceFee getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(ConvenienceFee convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public String getNextAutopayDate() {
        return nextAutopayDate;
    }

    public void setNextAutopayDate(String nextAutopayDate) {
        this.nextAutopayDate = nextAutopayDate;
    }

    public int getExistingPaymentCount() {
        return existingPaymentCount;
    }

    public void setExistingPaymentCount(int existingPaymentCount) {
        this.existingPaymentCount = existingPaymentCount;
    }

    public double getExistingPaymentTotal() {
        return existingPaymentTotal;
    }

    public void setExistingPaymentTotal(double existingPaymentTotal) {
        this.existingPaymentTotal = existingPaymentTotal;
    }

    public boolean isEnableMonthlyLimit() {
        return enableMonthlyLimit;
    }

    public void setEnableMonthlyLimit(boolean enableMonthlyLimit) {
        this.enableMonthlyLimit = enableMonthlyLimit;
    }

    public double getCcMonthlyLimit() {
        return ccMonthlyLimit;
    }

    public void setCcMonthlyLimit(double ccMonthlyLimit) {
        this.ccMonthlyLimit = ccMonthlyLimit;
    }

    public int getAutopayDaysPrior() {
        return autopayDaysPrior;
    }

    public void setAutopayDaysPrior(int autopayDaysPrior) {
        this.autopayDaysPrior = autopayDaysPrior;
    }

    @Override
    public String toString() {
        return "AutopayEnrollmentViewModel{" + "active=" + active + ", paymentTokenId=" + paymentTokenId + ", source='" + source + '\'' + ", description='" + description + '\'' + ", paymentRestriction=" + paymentRestriction + ", autopaySource=" + autopaySource + ", paymentProviderHost='" + paymentProviderHost + '\'' + ", paymentMethods=" + paymentMethods + ", convenienceFee=" + convenienceFee + ", nextAutopayDate='" + nextAutopayDate + '\'' + ", existingPaymentCount=" + existingPaymentCount + ", existingPaymentTotal=" + existingPaymentTotal + ", enableMonthlyLimit=" + enableMonthlyLimit + ", ccMonthlyLimit=" + ccMonthlyLimit + ", autopayDaysPrior=" + autopayDaysPrior + '}';
    }
}
