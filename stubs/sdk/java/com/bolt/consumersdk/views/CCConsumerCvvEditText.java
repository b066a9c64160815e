// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): the card CVV field.
package com.bolt.consumersdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bolt.consumersdk.domain.CCConsumerCardInfo;

/**
 * Card verification code input.
 */
public class CCConsumerCvvEditText extends AppCompatEditText {

    public CCConsumerCvvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getCvv() {
        return String.valueOf(getText()).trim();
    }

    /**
     * 3 or 4 digits.
     */
    public boolean isCvvCodeValid() {
        return getCvv().matches("[0-9]{3,4}");
    }

    public void setCvvCodeOnCardInfo(CCConsumerCardInfo cardInfo) {
        cardInfo.setCvv(getCvv());
    }
}
