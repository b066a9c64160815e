/*
 * Checks a whole phone string against one of two fixed regular expressions, chosen by the mode
 * passed at construction.
 */
package com.dalviro.customerportalapp.text.validator;

import java.util.regex.Pattern;

public class PhoneValidator implements Validator<String> {

	public final static int WITHOUT_AREA_CODE = 0;
	public final static int WITH_AREA_CODE = 1;

	private final int mode;

	public PhoneValidator(int mode) {
		this.mode = mode;
	}

	/**
	 * Accepts (555) 555-1234 or 1 555-555-1234, each optionally followed by # and extension
	 * digits.
	 */
	private static final Pattern REGEX_PHONE =
			Pattern.compile("(([(][0-9]{3}[)]\\s)|([1]\\s[0-9]{3}[-]))[0-9]{3}[-][0-9]{4}([#][0-9]+)?");
	private static final Pattern REGEX_PHONE_NO_AREA_CODE =
			Pattern.compile("[0-9]{3}[-][0-9]{4}([#][0-9]+)?");


	@Override
	public boolean isValid(String text) {
		switch (mode) {
			case WITHOUT_AREA_CODE:
				return REGEX_PHONE_NO_AREA_CODE.matcher(text).matches();
			case WITH_AREA_CODE:
				return REGEX_PHONE.matcher(text).matches();
			// Any mode other than the two constants rejects every input.
			default:
				return false;
		}
	}
}
