/*
 * Gathers what a payment form works from into one object. It holds the payer name, autopay flag
 * and source, and amount bounds for checking and non-checking methods. It also holds partial and
 * past-due permissions, the restriction and service status, statement details, the convenience
 * fee, saved methods, deposits, balance figures and monthly card-limit data. Every field is plain
 * storage behind a getter and setter pair, and no method compares one field with another, so rules
 * such as minimum not above maximum are not enforced here. Lists and nested objects are held by
 * reference, and toString prints all the fields.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.ServiceStatus;

import java.util.List;

public class PaymentState {
    private String applicationUserFullName;
    private boolean autopay;
    /**
     * The non-checking bounds are stored apart from the checking ones and are not checked against
     * each other: a minimum of 500.0 with a maximum of 10.0 is accepted as is.
     */
    private double nonCheckingMinimum;
    private double nonCheckingMaximum;
    /**
     * Same as the non-checking pair: the two values are set independently, and nothing here orders
     * them or relates them to any amount.
     */
    private double checkingMinimum;
    private double checkingMaximum;
    /**
     * A flag only; no amount in this class is tested against it.
     */
    private boolean allowPartial;
    private PaymentRestriction paymentRestriction;
    private boolean allowPastDue;
    /**
     * A free-form string that is null until set and is passed through unchanged.
     */
    private String authorizationCode;
    private StatementDetails statementDetails;
    private ConvenienceFee convenienceFee;
    /**
     * Held by reference: the setter does not copy the list and the getter returns the same one, so
     * edits through either side change what this object holds. When null, toString prints "null".
     */
    private List<PaymentMethod> paymentMethods;
    private double processingPaymentTotal;
    private double scheduledPaymentTotal;
    /**
     * currentBalance, pastDue and amountDue are stored independently, and none is derived from the
     * others: an amountDue of 0.0 with a pastDue of 40.0 is kept as set.
     */
    private double currentBalance;
    private double pastDue;
    private double amountDue;
    /**
     * The flag is separate from the deposits list, so a required deposit with a null or empty list
     * is stored without complaint.
     */
    private boolean depositRequired;
    private List<Deposit> deposits;
    private String paymentProviderHost;
    /**
     * Kept as a raw string rather than an enum, unlike the restriction, service status and autopay
     * source fields.
     */
    private String feeType;
    private ServiceStatus serviceStatus;
    /**
     * The enable flag, the limit and the running sum are three separate values, and no method here
     * subtracts or compares them: a sum of 1200.0 against a limit of 1000.0 is stored unchanged.
     */
    private boolean enableMonthlyLimit;
    private double ccMonthlyLimit;
    private double ccMonthlyPaymentSum;
    /**
     * Not summed from the deposits list; any value is kept even if it differs from the list's
     * contents.
     */
    private double totalDepositBalance;
    private boolean futurePaymentEnabled;
    private boolean inWork;
    private AutopaySource autopaySource;
    /**
     * Independent of the monthly card limit fields; nothing here checks one against the other.
     */
    private boolean creditCardAllowed;

    public String getApplicationUserFullName() {
        return applicationUserFullName;
    }

    public void setApplicationUserFullName(String applicationUserFullName) {
        this.applicationUserFullName = applicationUserFullName;
    }

    public boolean isAutopay() {
        return autopay;
    }

    public void setAutopay(boolean autopay) {
        this.autopay = autopay;
    }

    public double getNonCheckingMinimum() {
        return nonCheckingMinimum;
    }

    public void setNonCheckingMinimum(double nonCheckingMinimum) {
        this.nonCheckingMinimum = nonCheckingMinimum;
    }

    public double getNonCheckingMaximum() {
        return nonCheckingMaximum;
    }

    public void setNonCheckingMaximum(double nonCheckingMaximum) {
        this.nonCheckingMaximum = nonCheckingMaximum;
    }

    public double getCheckingMinimum() {
        return checkingMinimum;
    }

    public void setCheckingMinimum(double checkingMinimum) {
        this.checkingMinimum = checkingMinimum;
    }

    public double getCheckingMaximum() {
        return checkingMaximum;
    }

    public void setCheckingMaximum(double checkingMaximum) {
        this.checkingMaximum = checkingMaximum;
    }

    public boolean isAllowPartial() {
        return allowPartial;
    }

    public void setAllowPartial(boolean allowPartial) {
        this.allowPartial = allowPartial;
    }

    public PaymentRestriction getPaymentRestriction() {
        return paymentRestriction;
    }

    public void setPaymentRestriction(PaymentRestriction paymentRestriction) {
        this.paymentRestriction = paymentRestriction;
    }

    public boolean isAllowPastDue() {
        return allowPastDue;
    }

    public void setAllowPastDue(boolean allowPastDue) {
        this.allowPastDue = allowPastDue;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public StatementDetails getStatementDetails() {
        return statementDetails;
    }

    public void setStatementDetails(StatementDetails statementDetails) {
        this.statementDetails = statementDetails;
    }

    public ConvenienceFee getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(ConvenienceFee convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public double getScheduledPaymentTotal() {
        return scheduledPaymentTotal;
    }

    public void setScheduledPaymentTotal(double scheduledPaymentTotal) {
        this.scheduledPaymentTotal = scheduledPaymentTotal;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public double getPastDue() {
        return pastDue;
    }

    public void setPastDue(double pastDue) {
        this.pastDue = pastDue;
    }

    public double getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public void setDepositRequired(boolean depositRequired) {
        this.depositRequired = depositRequired;
    }

    /**
     * Returns the stored list reference itself, or null if setDeposits was never called.
     */
    public List<Deposit> getDeposits() {
        return deposits;
    }

    public void setDeposits(List<Deposit> deposits) {
        this.deposits = deposits;
    }

    public String getPaymentProviderHost() {
        return paymentProviderHost;
    }

    public void setPaymentProviderHost(String paymentProviderHost) {
        this.paymentProviderHost = paymentProviderHost;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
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

    public double getCcMonthlyPaymentSum() {
        return ccMonthlyPaymentSum;
    }

    public void setCcMonthlyPaymentSum(double ccMonthlyPaymentSum) {
        this.ccMonthlyPaymentSum = ccMonthlyPaymentSum;
    }

    public double getTotalDepositBalance() {
        return totalDepositBalance;
    }

    public void setTotalDepositBalance(double totalDepositBalance) {
        this.totalDepositBalance = totalDepositBalance;
    }

    public boolean isFuturePaymentEnabled() {
        return futurePaymentEnabled;
    }

    public void setFuturePaymentEnabled(boolean futurePaymentEnabled) {
        this.futurePaymentEnabled = futurePaymentEnabled;
    }

    public boolean isInWork() {
        return inWork;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }

    public AutopaySource getAutopaySource() {
        return autopaySource;
    }

    public void setAutopaySource(AutopaySource autopaySource) {
        this.autopaySource = autopaySource;
    }

    public boolean isCreditCardAllowed() {
        return creditCardAllowed;
    }

    public void setCreditCardAllowed(boolean creditCardAllowed) {
        this.creditCardAllowed = creditCardAllowed;
    }

    /**
     * String fields are single-quoted, so a null prints as 'null'. Lists and nested objects print
     * through their own toString.
     */
    @Override
    public String toString() {
        return "PaymentState{" +
                "applicationUserFullName='" + applicationUserFullName + '\'' +
                ", autopay=" + autopay +
                ", nonCheckingMinimum=" + nonCheckingMinimum +
                ", nonCheckingMaximum=" + nonCheckingMaximum +
                ", checkingMinimum=" + checkingMinimum +
                ", checkingMaximum=" + checkingMaximum +
                ", allowPartial=" + allowPartial +
                ", paymentRestriction=" + paymentRestriction +
                ", allowPastDue=" + allowPastDue +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", statementDetails=" + statementDetails +
                ", convenienceFee=" + convenienceFee +
                ", paymentMethods=" + paymentMethods +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", scheduledPaymentTotal=" + scheduledPaymentTotal +
                ", currentBalance=" + currentBalance +
                ", pastDue=" + pastDue +
                ", amountDue=" + amountDue +
                ", depositRequired=" + depositRequired +
                ", deposits=" + deposits +
                ", paymentProviderHost='" + paymentProviderHost + '\'' +
                ", feeType='" + feeType + '\'' +
                ", serviceStatus=" + serviceStatus +
                ", enableMonthlyLimit=" + enableMonthlyLimit +
                ", ccMonthlyLimit=" + ccMonthlyLimit +
                ", ccMonthlyPaymentSum=" + ccMonthlyPaymentSum +
                ", totalDepositBalance=" + totalDepositBalance +
                ", futurePaymentEnabled=" + futurePaymentEnabled +
                ", inWork=" + inWork +
                ", autopaySource=" + autopaySource +
                ", creditCardAllowed=" + creditCardAllowed +
                '}';
    }
}
