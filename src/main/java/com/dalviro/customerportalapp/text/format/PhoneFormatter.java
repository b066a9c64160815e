/*
 * Turns a digit-only phone string, such as RawPhoneFormatter produces, into a readable form by
 * character position. Ten digits become area code, exchange and line, and fourteen digits add a
 * four-digit extension. A leading 1 becomes a +1 prefix before the rest is formatted. Other
 * lengths are logged and returned unchanged.
 */
package com.dalviro.customerportalapp.text.format;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.text.TextUtil;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("JavaDoc")
public class PhoneFormatter implements TextFormatter {

    private static final int PHONE_WITH_AREA_CODE_LENGTH = 10;
    private static final int PHONE_WITH_AREA_CODE_AND_EXT_LENGTH = 14;

    /**
     * Takes a raw phone numbers and formats it to:
     * <ul>
     * <li>(555) 555-5555</li>
     * <li>(555) 555-5555, ext. 1234</li>
     * <li>+1 (555) 555-5555</li>
     * <li>+1 (555) 555-5555, ext. 1234</li>
     * </ul>
     */
    private String formatPhoneNumber(String raw) {
        if (TextUtil.isEmpty(raw)) {
            return "";
        }

        //a leading "1" is treated as the country code
        if (raw.charAt(0) == '1') {
            // Recursion strips the 1 and formats the remainder, so 15555551234 gives +1 (555)
            // 555-1234.
            return "+1 " + formatPhoneNumber(raw.substring(1));
        }

        switch (raw.length()) {
            case PHONE_WITH_AREA_CODE_LENGTH:
                return String.format("(%1$s) %2$s-%3$s",
                        raw.substring(0, 3),
                        raw.substring(3, 6),
                        raw.substring(6, 10));
            case PHONE_WITH_AREA_CODE_AND_EXT_LENGTH:
                return String.format("(%1$s) %2$s-%3$s, ext. %4$s",
                        raw.substring(0, 3),
                        raw.substring(3, 6),
                        raw.substring(6, 10),
                        raw.substring(10, 14));
        }

        // Reached for any length other than 10 or 14, such as a seven-digit local number.
        Log.w("PhoneFormat", "formatPhoneNumber: Phone number not a valid length");

        return raw;
    }

    @NotNull
    @Override
    public String format(String text) {
        return formatPhoneNumber(text);
    }
}
