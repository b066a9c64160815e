/*
 * Holds the figures and flags for an account's home view: the statement file and balance, the due
 * date, scheduled and processing payment totals, deposits, amounts due and past due, the budget
 * plan, autopay, and nested quick-pay and account-status objects. Each field sits behind its own
 * getter and setter with no checks, so it keeps exactly what a caller stores. Until set, numbers
 * read 0 or 0.0, flags read false and references read null. The budget type is the only value
 * converted on the way out, from its stored string to an optional enum.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.BudgetType;

import java.util.Optional;

public class HomeState {
    private String statementFile;
    /**
     * A plain double with no rounding or sign check, so any value a caller sets is kept as given,
     * negative ones included.
     */
    private double statementBalance;
    /**
     * Kept as unparsed text, so its format is whatever the producer supplies; it is null until
     * set.
     */
    private String dueDate;
    /**
     * This count is stored apart from the scheduled total and date, and nothing here keeps them
     * consistent: a count of 0 with a total of 50.0 is accepted.
     */
    private int scheduledPaymentCount;
    private double scheduledPaymentTotal;
    private String scheduledPaymentDate;
    private double processingPaymentTotal;
    private double processingDepositPaymentTotal;
    private double depositBalance;
    private boolean inWork;
    private double accountAmountDue;
    /**
     * Stored as the raw string so any value can be kept; it is turned into a BudgetType only when
     * getBudgetType is called.
     */
    private String budgetType;
    private boolean enrolledInAutopay;
    /**
     * The past-due amount and the showPastDue flag are set separately, and nothing ties one to the
     * other: 25.0 with the flag false is kept unchanged.
     */
    private double pastDue;
    private boolean showPastDue;
    private boolean prepayDisconnect;
    /**
     * Null until set; the getter returns this same instance, so changes made through it show up in
     * this object.
     */
    private QuickPayConfig quickPayConfig;
    private AccountStatus accountStatus;

    public String getStatementFile() {
        return statementFile;
    }

    public void setStatementFile(String statementFile) {
        this.statementFile = statementFile;
    }

    public double getStatementBalance() {
        return statementBalance;
    }

    public void setStatementBalance(double statementBalance) {
        this.statementBalance = statementBalance;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public int getScheduledPaymentCount() {
        return scheduledPaymentCount;
    }

    public void setScheduledPaymentCount(int scheduledPaymentCount) {
        this.scheduledPaymentCount = scheduledPaymentCount;
    }

    public double getScheduledPaymentTotal() {
        return scheduledPaymentTotal;
    }

    public void setScheduledPaymentTotal(double scheduledPaymentTotal) {
        this.scheduledPaymentTotal = scheduledPaymentTotal;
    }

    public String getScheduledPaymentDate() {
        return scheduledPaymentDate;
    }

    public void setScheduledPaymentDate(String scheduledPaymentDate) {
        this.scheduledPaymentDate = scheduledPaymentDate;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public double getProcessingDepositPaymentTotal() {
        return processingDepositPaymentTotal;
    }

    public void setProcessingDepositPaymentTotal(double processingDepositPaymentTotal) {
        this.processingDepositPaymentTotal = processingDepositPaymentTotal;
    }

    public double getDepositBalance() {
        return depositBalance;
    }

    public void setDepositBalance(double depositBalance) {
        this.depositBalance = depositBalance;
    }

    public boolean isInWork() {
        return inWork;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }

    public double getAccountAmountDue() {
        return accountAmountDue;
    }

    public void setAccountAmountDue(double accountAmountDue) {
        this.accountAmountDue = accountAmountDue;
    }

    /**
     * Calls BudgetType.fromString on every read instead of caching the result, so each read
     * follows the latest setBudgetType call. The return type differs from the setter's String
     * parameter, so a value read here cannot be passed straight back to setBudgetType.
     */
    public Optional<BudgetType> getBudgetType() {
        return BudgetType.fromString(budgetType);
    }

    public void setBudgetType(String budgetType) {
        this.budgetType = budgetType;
    }

    public boolean isEnrolledInAutopay() {
        return enrolledInAutopay;
    }

    public void setEnrolledInAutopay(boolean enrolledInAutopay) {
        this.enrolledInAutopay = enrolledInAutopay;
    }

    public QuickPayConfig getQuickPayConfig() {
        return quickPayConfig;
    }

    public void setQuickPayConfig(QuickPayConfig quickPayConfig) {
        this.quickPayConfig = quickPayConfig;
    }

    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(AccountStatus accountStatus) {
        this.accountStatus = accountStatus;
    }

    public double getPastDue() {
        return pastDue;
    }

    public void setPastDue(double pastDue) {
        this.pastDue = pastDue;
    }

    public boolean isShowPastDue() {
        return showPastDue;
    }

    public void setShowPastDue(boolean showPastDue) {
        this.showPastDue = showPastDue;
    }

    public boolean isPrepayDisconnect() {
        return prepayDisconnect;
    }

    public void setPrepayDisconnect(boolean prepayDisconnect) {
        this.prepayDisconnect = prepayDisconnect;
    }

    /**
     * Strings are wrapped in single quotes, so a null one prints as 'null'. budgetType prints as
     * the raw stored string, not the converted enum, and nested objects print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "HomeState{" +
                "statementFile='" + statementFile + '\'' +
                ", statementBalance=" + statementBalance +
                ", dueDate='" + dueDate + '\'' +
                ", scheduledPaymentCount=" + scheduledPaymentCount +
                ", scheduledPaymentTotal=" + scheduledPaymentTotal +
                ", scheduledPaymentDate='" + scheduledPaymentDate + '\'' +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", processingDepositPaymentTotal=" + processingDepositPaymentTotal +
                ", depositBalance=" + depositBalance +
                ", inWork=" + inWork +
                ", accountAmountDue=" + accountAmountDue +
                ", budgetType='" + budgetType + '\'' +
                ", enrolledInAutopay=" + enrolledInAutopay +
                ", pastDue=" + pastDue +
                ", showPastDue=" + showPastDue +
                ", prepayDisconnect=" + prepayDisconnect +
                ", quickPayConfig=" + quickPayConfig +
                ", accountStatus=" + accountStatus +
                '}';
    }
}
