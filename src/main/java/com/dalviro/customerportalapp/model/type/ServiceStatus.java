/*
 * Enumerates service availability levels, from UNAVAILABLE through intermittent issues to
 * AVAILABLE.
 */
package com.dalviro.customerportalapp.model.type;

    public enum ServiceStatus {
    UNAVAILABLE,
    EXPERIENCING_INTERMITTENT_ISSUES,
    AVAILABLE
}
