/*
 * Enumerates autopay source choices: all sources, bank accounts only, cards only, or none.
 */
package com.dalviro.customerportalapp.model.type;

public enum AutopaySource {
    ALL_SOURCES,
    BANK_ACCOUNTS_ONLY,
    CREDIT_CARDS_ONLY,
    NONE
}
