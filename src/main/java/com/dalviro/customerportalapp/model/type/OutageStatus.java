/*
 * Enumerates outage status results, including the not-in-system, general-error and
 * no-electric-service cases.
 */
package com.dalviro.customerportalapp.model.type;

public enum OutageStatus {
    NO_OUTAGE,
    HAS_OUTAGE,
    NOT_IN_SYSTEM,
    GENERAL_ERROR,
    NO_ELECTRIC_SERVICE
}
