/*
 * Wraps a single SubmitOutageResponse value, which stays null until setResponse is called.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class ReportOutage {
    private SubmitOutageResponse response;

    public SubmitOutageResponse getResponse() {
        return response;
    }

    public void setResponse(SubmitOutageResponse response) {
        this.response = response;
    }
}
