/*
 * Data holder for an account's status: due and disconnect dates kept as strings, a status enum, a
 * special payment agreement flag and a reconnection amount. JSONUtil fills it through the setters,
 * reading keys such as "dueDate" and resolving accountStatus by enum constant name.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AccountStatusType;

public class AccountStatus {
    private String dueDate;
    private String disconnectDate;
    private AccountStatusType accountStatus;
    private boolean specialPaymentAgreement;
    /**
     * Boxed, so a JSON null can be stored. The primitive specialPaymentAgreement instead stays
     * false when its key is absent, and a JSON null there makes toModel fail.
     */
    private Double reconnectionAmount;

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDisconnectDate() {
        return disconnectDate;
    }

    public void setDisconnectDate(String disconnectDate) {
        this.disconnectDate = disconnectDate;
    }

    public AccountStatusType getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(AccountStatusType accountStatus) {
        this.accountStatus = accountStatus;
    }

    public boolean isSpecialPaymentAgreement() {
        return specialPaymentAgreement;
    }

    public void setSpecialPaymentAgreement(boolean specialPaymentAgreement) {
        this.specialPaymentAgreement = specialPaymentAgreement;
    }

    public Double getReconnectionAmount() {
        return reconnectionAmount;
    }

    public void setReconnectionAmount(Double reconnectionAmount) {
        this.reconnectionAmount = reconnectionAmount;
    }

    @Override
    public String toString() {
        return "AccountStatus{" + "dueDate='" + dueDate + '\'' + ", disconnectDate='" + disconnectDate + '\'' + ", accountStatus=" + accountStatus + ", specialPaymentAgreement=" + specialPaymentAgreement + ", reconnectionAmount=" + reconnectionAmount + '}';
    }
}
