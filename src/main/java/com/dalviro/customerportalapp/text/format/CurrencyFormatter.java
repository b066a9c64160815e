/*
 * Formats a Double as a money amount with digit grouping and two decimals, optionally prefixed
 * with a single currency symbol.
 */
package com.dalviro.customerportalapp.text.format;

import org.jetbrains.annotations.NotNull;

import java.text.DecimalFormat;

public class CurrencyFormatter implements NumberFormatter {

	/**
	 * NONE is the zero char; it puts no symbol into the pattern.
	 */
	public static final char NONE = 0;

	public static final char DOLLARS = '$';

	private final char currencySymbol;

	public CurrencyFormatter(char currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	@NotNull
	@Override
	public String format(Double number) {
		String pattern = "#,##0.00";
		String symbol = currencySymbol == NONE ? "" : String.valueOf(currencySymbol);

		// The pattern writes the sign ahead of the symbol and the absolute value is formatted, so
		// -1234.5 with DOLLARS gives -$1,234.50 under default-locale separators such as en_US.
		if (number >= 0) {
			pattern = symbol + pattern;
		} else {
			pattern = "-" + symbol + pattern;
		}

		DecimalFormat formatter = new DecimalFormat(pattern);

		//noinspection ConstantConditions
		return formatter.format(Math.abs(number.doubleValue()));
	}
}
