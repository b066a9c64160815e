/*
 * Holds the data of one payment: the chosen payment details, their authorization state and the
 * scheduled confirmation. getPaymentMap flattens the payment details and the authorization code
 * into string key-value pairs. It reads both paymentData and paymentState, so both setters must
 * run before it is called.
 */
package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.ViewModel;

import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class PaymentViewModel extends ViewModel {

    private NewPaymentModel paymentData;

    private PaymentState paymentState;
    private ScheduledPaymentConfirmation confirmation;

    @NotNull
    public final Map<String, String> getPaymentMap() {
        // An initial capacity of eight matches the eight keys put below.
        Map<String, String> payment = new HashMap<>(8);
        payment.put("paymentMethodId", String.valueOf(paymentData.getPaymentMethod().getId()));
        payment.put("paymentDate", paymentData.getPaymentDate());
        // Locale.US fixes a dot as the decimal separator with two places, so 12.5 becomes 12.50
        // whatever the device locale.
        payment.put("amount", String.format(Locale.US, "%.2f", paymentData.getAmount()));
        payment.put("email", "");
        payment.put("phone", "");
        payment.put("authorizationCode", paymentState.getAuthorizationCode());
        payment.put("apiClient", "NEXUS_ANDROID");
        payment.put("depositId", String.valueOf(paymentData.getDepositId()));
        return payment;
    }

    public void setPaymentData(NewPaymentModel paymentData) {
        this.paymentData = paymentData;
    }

    public NewPaymentModel getPaymentData() {
        return paymentData;
    }

    @Nullable
    public final PaymentState getPaymentState() {
        return paymentState;
    }

    public final void setPaymentState(PaymentState paymentState) {
        this.paymentState = paymentState;
    }

    @Nullable
    public ScheduledPaymentConfirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(ScheduledPaymentConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    protected final void onCleared() {
        super.onCleared();
        // Drops all three references when the ViewModel is cleared, so the getters return null
        // afterwards.
        paymentData = null;
        paymentState = null;
        confirmation = null;
    }
}
