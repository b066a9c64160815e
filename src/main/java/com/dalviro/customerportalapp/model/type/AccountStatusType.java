/*
 * Enumerates account status values, from UNKNOWN and CURRENT through DISCONNECT_LIST.
 */
package com.dalviro.customerportalapp.model.type;

public enum AccountStatusType {
    UNKNOWN,
    CURRENT,
    PREVIOUS_ACCOUNT,
    PAST_DUE,
    DISCONNECT_LIST
}
