/*
 * Maps each billing delivery choice to a one-letter code and back, with fromCode scanning the
 * constants linearly.
 */
package com.dalviro.customerportalapp.model.type;

public enum BillingPreference {

    PAPER_ONLY("N"),
    EMAIL_ONLY("Y"),
    PAPER_AND_EMAIL("B");

    /**
     * Codes must stay unique across constants, because fromCode returns the first match it finds.
     */
    private String code;

    BillingPreference(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown code, such as "y", falls through the
     * loop and throws NullPointerException naming the code, so fromCode never returns null.
     */
    public static BillingPreference fromCode(String code) {
        for (BillingPreference billingPreference : BillingPreference.values()) {
            if (billingPreference.getCode().equals(code)) {
                return billingPreference;
            }
        }
        throw new NullPointerException("Billing Preference Not Found For Code: " + code);
    }
}
