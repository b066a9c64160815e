/*
 * Strips plus signs, whitespace, hyphens, hash signs and parentheses from a phone string, keeping
 * digits and any other characters; empty input yields an empty string.
 */
package com.dalviro.customerportalapp.text.format;

import com.dalviro.customerportalapp.text.TextUtil;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public class RawPhoneFormatter implements TextFormatter {

    private static final Pattern REGEX_PHONE_PUNCTUATION = Pattern.compile("([+]|\\s|[-]|[#]|[(]|[)])");

    @NotNull
    @Override
    public String format(String text) {
        if (TextUtil.isEmpty(text)) {
            return "";
        }

        return REGEX_PHONE_PUNCTUATION.matcher(text).replaceAll("");
    }
}
