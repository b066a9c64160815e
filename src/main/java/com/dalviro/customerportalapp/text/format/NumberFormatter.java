/*
 * Narrows Formatter to Double input, the type CurrencyFormatter formats.
 */
package com.dalviro.customerportalapp.text.format;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface NumberFormatter extends Formatter<Double> {

    @NotNull
    @Override
    String format(Double number);

}
