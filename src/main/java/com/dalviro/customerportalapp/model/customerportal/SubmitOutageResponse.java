/*
 * Four possible results of submitting an outage: one success value and three error cases.
 */
package com.dalviro.customerportalapp.model.customerportal;

public enum SubmitOutageResponse {
    SUCCESS,
    GENERAL_ERROR,
    INVALID_ACCOUNT,
    ALREADY_HAS_OUTAGE
}
