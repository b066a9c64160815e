/*
 * Holds one entry of a statement history list: an int id, a total, a date string, a file reference
 * and a PDF flag, each stored through plain accessors without checks. Unlike StatementDetails, it
 * carries no breakdown of the total.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class StatementHistory {
    /**
     * Defaults to 0 when never set, so this class alone cannot tell an id of 0 from an unset one.
     */
    private int id;
    private double statementTotal;
    private String statementDate;
    private String statementFile;
    private boolean pdfAvailable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getStatementTotal() {
        return statementTotal;
    }

    public void setStatementTotal(double statementTotal) {
        this.statementTotal = statementTotal;
    }

    public String getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(String statementDate) {
        this.statementDate = statementDate;
    }

    public String getStatementFile() {
        return statementFile;
    }

    public void setStatementFile(String statementFile) {
        this.statementFile = statementFile;
    }

    public boolean isPdfAvailable() {
        return pdfAvailable;
    }

    public void setPdfAvailable(boolean pdfAvailable) {
        this.pdfAvailable = pdfAvailable;
    }

    /**
     * The date and file are single-quoted, so a null prints as 'null'.
     */
    @Override
    public String toString() {
        return "StatementHistory{" +
                "id=" + id +
                ", statementTotal=" + statementTotal +
                ", statementDate='" + statementDate + '\'' +
                ", statementFile='" + statementFile + '\'' +
                ", pdfAvailable=" + pdfAvailable +
                '}';
    }
}
