/*
 * Enumerates the payment methods an account may be restricted to, with NONE meaning no
 * restriction.
 */
package com.dalviro.customerportalapp.model.type;

public enum PaymentRestriction {
    NONE,
    CASH_ONLY,
    CASH_AND_CARD_NO_CHECKS,
    CASH_AND_BANK_ACCOUNT_NO_CARD
}
