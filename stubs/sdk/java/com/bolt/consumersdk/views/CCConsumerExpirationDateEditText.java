// Stand-in for the unavailable Bolt consumer SDK (com.bolt.consumersdk): the card expiry field.
package com.bolt.consumersdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bolt.consumersdk.domain.CCConsumerCardInfo;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expiry input as "MM/YY" (the separator may be left out).
 */
public class CCConsumerExpirationDateEditText extends AppCompatEditText {

    private static final Pattern EXPIRY = Pattern.compile("(0[1-9]|1[0-2])/?([0-9]{2})");

    public CCConsumerExpirationDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Matcher match() {
        return EXPIRY.matcher(String.valueOf(getText()).trim());
    }

    /**
     * A card is valid through the last day of its expiry month, so the current month is valid.
     */
    public boolean isExpirationDateValid() {
        Matcher matcher = match();
        if (!matcher.matches()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int month = Integer.parseInt(matcher.group(1));
        int year = 2000 + Integer.parseInt(matcher.group(2));
        return year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    /**
     * Sets "MM/YY", or null when the text is not an expiry date.
     */
    public void setExpirationDateOnCardInfo(CCConsumerCardInfo cardInfo) {
        Matcher matcher = match();
        cardInfo.setExpirationDate(matcher.matches() ? matcher.group(1) + "/" + matcher.group(2) : null);
    }
}
