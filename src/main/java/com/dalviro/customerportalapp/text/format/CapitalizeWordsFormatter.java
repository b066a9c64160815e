package com.dalviro.customerportalapp.text.format;

import com.dalviro.customerportalapp.text.TextUtil;

import org.jetbrains.annotations.NotNull;

public class CapitalizeWordsFormatter implements TextFormatter {

    @NotNull
    @Override
    public String format(String text) {
        if (TextUtil.isEmpty(text)) {
            return "";
        }

        // Lowercases first and splits on single whitespace characters, so runs of spaces give
        // empty words, skipped below.
        String[] words = text.toLowerCase().split("\\s");

        StringBuilder formatted = new StringBuilder(text.length());

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }

            formatted.append(word.substring(0, 1).toUpperCase());
            formatted.append(word.substring(1).toLowerCase());
            // Every word, including the last, is followed by a space, so "john SMITH" becomes
            // "John Smith " with a trailing space.
            formatted.append(' ');
        }

        // Only shrinks the buffer capacity; it does not remove the trailing space.
        formatted.trimToSize();

        return formatted.toString();
    }

}
