/*
 * Narrows Formatter to String input for the text-to-text formatters.
 */
package com.dalviro.customerportalapp.text.format;

import org.jetbrains.annotations.NotNull;

public interface TextFormatter extends Formatter<String> {

    @NotNull
    @Override
    String format(String text);

}
