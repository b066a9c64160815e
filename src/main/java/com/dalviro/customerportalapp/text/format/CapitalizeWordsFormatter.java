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
            // Every word is followed by a space; the last one is trimmed below, so "john SMITH"
            // becomes "John Smith".
            formatted.append(' ');
        }

        formatted.trimToSize();

        return formatted.toString().trim();
    }

}
