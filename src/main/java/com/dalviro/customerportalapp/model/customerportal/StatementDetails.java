/*
 * Describes one statement: its file reference, its statement and due dates as strings, the amounts
 * that make it up, its list of charges, and whether a PDF is available. Every value is stored as
 * given. statementAmount is not computed from balanceForward, budgetAmount, penaltyAmount,
 * loanAmount or the charges, so nothing here keeps those in agreement. toString prints all ten
 * fields.
 */
package com.dalviro.customerportalapp.model.customerportal;

import java.util.List;

public class StatementDetails {
    private String statementFile;
    /**
     * Both dates are unparsed strings, and nothing checks that the due date comes after the
     * statement date.
     */
    private String statementDate;
    private String statementDueDate;
    private double balanceForward;
    private double budgetAmount;
    private double penaltyAmount;
    private double loanAmount;
    /**
     * Set separately from its parts: a balanceForward of 20.0 and charges totalling 80.0 can sit
     * beside any statementAmount, because no method adds them up.
     */
    private double statementAmount;
    /**
     * Held by reference and null until set; toString prints it using each StatementCharge's own
     * toString.
     */
    private List<StatementCharge> charges;
    /**
     * Independent of statementFile, so a non-null file paired with false is kept as is.
     */
    private boolean pdfAvailable;

    public String getStatementFile() {
        return statementFile;
    }

    public void setStatementFile(String statementFile) {
        this.statementFile = statementFile;
    }

    public String getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(String statementDate) {
        this.statementDate = statementDate;
    }

    public String getStatementDueDate() {
        return statementDueDate;
    }

    public void setStatementDueDate(String statementDueDate) {
        this.statementDueDate = statementDueDate;
    }

    public double getBalanceForward() {
        return balanceForward;
    }

    public void setBalanceForward(double balanceForward) {
        this.balanceForward = balanceForward;
    }

    public double getBudgetAmount() {
        return budgetAmount;
    }

    public void setBudgetAmount(double budgetAmount) {
        this.budgetAmount = budgetAmount;
    }

    public double getPenaltyAmount() {
        return penaltyAmount;
    }

    public void setPenaltyAmount(double penaltyAmount) {
        this.penaltyAmount = penaltyAmount;
    }

    public double getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(double loanAmount) {
        this.loanAmount = loanAmount;
    }

    public double getStatementAmount() {
        return statementAmount;
    }

    public void setStatementAmount(double statementAmount) {
        this.statementAmount = statementAmount;
    }

    public List<StatementCharge> getCharges() {
        return charges;
    }

    public void setCharges(List<StatementCharge> charges) {
        this.charges = charges;
    }

    public boolean isPdfAvailable() {
        return pdfAvailable;
    }

    public void setPdfAvailable(boolean pdfAvailable) {
        this.pdfAvailable = pdfAvailable;
    }

    @Override
    public String toString() {
        return "StatementDetails{" +
                "statementFile='" + statementFile + '\'' +
                ", statementDate='" + statementDate + '\'' +
                ", statementDueDate='" + statementDueDate + '\'' +
                ", balanceForward=" + balanceForward +
                ", budgetAmount=" + budgetAmount +
                ", penaltyAmount=" + penaltyAmount +
                ", loanAmount=" + loanAmount +
                ", statementAmount=" + statementAmount +
                ", charges=" + charges +
                ", pdfAvailable=" + pdfAvailable +
                '}';
    }
}
