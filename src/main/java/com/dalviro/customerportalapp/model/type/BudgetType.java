package com.dalviro.customerportalapp.model.type;

import java.util.Optional;

/**
 * Budget billing plan of an account; the constant names are the text the server sends.
 */
public enum BudgetType {
    EVEN_PAY,
    LEVELIZED,
    /**
     * An empty Optional comes from an unmatched name. This constant is returned only when the text
     * is exactly "UNKNOWN".
     */
    UNKNOWN;

    /**
     * Never throws. A null or unmatched value (no budget plan) gives an empty Optional; matching is
     * case-sensitive, as with PaymentType.fromName.
     */
    public static Optional<BudgetType> fromString(String name) {
        try {
            // valueOf throws NullPointerException on null and IllegalArgumentException when
            // nothing matches; both end in an empty Optional.
            return Optional.of(BudgetType.valueOf(name));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
