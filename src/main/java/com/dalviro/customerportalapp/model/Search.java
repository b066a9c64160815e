/*
 * String constants naming the keys of a search request: request index, term, filter, order, date
 * range, limit and offset.
 */
package com.dalviro.customerportalapp.model;

public final class Search {
    public static final String KEY_REQUEST_INDEX = "dataRequestIndex";
    public static final String KEY_SEARCH_TERM = "dataSearch";
    public static final String KEY_FILTER = "dataFilter";
    public static final String KEY_ORDER = "dataOrder";
    public static final String KEY_DATE_RANGE = "dataDateRange";
    public static final String KEY_LIMIT = "dataLimit";
    public static final String KEY_OFFSET = "dataOffset";
}
