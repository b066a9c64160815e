/*
 * Pairs a list of saved payment methods with a provider host string, both stored without checks.
 * The setter keeps the caller's list and the getter returns that same list, so changes through
 * either side are shared. toString prints both values and quotes the host.
 */
package com.dalviro.customerportalapp.model.customerportal;

import java.util.List;

public class PaymentMethodState {
    private List<PaymentMethod> paymentMethods;
    private String paymentProviderHost;

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public String getPaymentProviderHost() {
        return paymentProviderHost;
    }

    public void setPaymentProviderHost(String paymentProviderHost) {
        this.paymentProviderHost = paymentProviderHost;
    }

    @Override
    public String toString() {
        return "PaymentMethodState{" +
                "paymentMethods=" + paymentMethods +
                ", paymentProviderHost='" + paymentProviderHost + '\'' +
                '}';
    }
}
