// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): a tokenised account.
package com.bolt.consumersdk.domain;

/**
 * The token that replaces a card or bank account number, and the account type (card brand, or
 * ECHK for a bank account).
 */
public class CCConsumerAccount {

    private final String token;
    private final String accountType;

    public CCConsumerAccount(String token, String accountType) {
        this.token = token;
        this.accountType = accountType;
    }

    public String getToken() {
        return token;
    }

    public String getAccountType() {
        return accountType;
    }
}
