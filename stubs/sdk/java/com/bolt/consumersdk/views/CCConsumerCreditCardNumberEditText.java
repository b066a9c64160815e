// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): the card number field.
package com.bolt.consumersdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bolt.consumersdk.CCConsumer;
import com.bolt.consumersdk.domain.CCConsumerCardInfo;

/**
 * Card number input; spaces and dashes typed between digit groups are ignored.
 */
public class CCConsumerCreditCardNumberEditText extends AppCompatEditText {

    public CCConsumerCreditCardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getCardNumber() {
        return String.valueOf(getText()).replaceAll("[\\s-]", "");
    }

    /**
     * 12 to 19 digits passing the Luhn check.
     */
    public boolean isCardNumberValid() {
        return CCConsumer.isCardNumberValid(getCardNumber());
    }

    public void setCardNumberOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCardNumber(getCardNumber());
    }
}
