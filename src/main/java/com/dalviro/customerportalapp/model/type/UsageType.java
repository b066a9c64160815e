/*
 * Enumerates usage measures: cost, consumption, demand, and ROC.
 */
package com.dalviro.customerportalapp.model.type;

public enum UsageType {
    COST,
    CONSUMPTION,
    DEMAND,
    ROC
}
