/*
 * Distinguishes a fee given as a fixed amount from one given as a percentage.
 */
package com.dalviro.customerportalapp.model.type;

public enum FeeType {
    FIXED,
    PERCENTAGE
}
