/*
 * Time granularities that a usage chart request may use.
 */
package com.dalviro.customerportalapp.fragment;

public enum UsageInterval {

    MONTHLY,
    DAILY,
    INTERVAL
}
