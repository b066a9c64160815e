/*
 * Carries one OutageStatus value through a getter and setter; it stays null until set.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.OutageStatus;

public class OutageStatusResponse {
    private OutageStatus status;

    public OutageStatus getStatus() {
        return status;
    }

    public void setStatus(OutageStatus status) {
        this.status = status;
    }
}
