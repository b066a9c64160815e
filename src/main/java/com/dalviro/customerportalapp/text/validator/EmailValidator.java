package com.dalviro.customerportalapp.text.validator;

import java.util.regex.Pattern;

public class EmailValidator implements Validator<String> {

	/**
	 * A local part, '@', then dot-separated domain labels ending in a top-level domain of two or
	 * more letters, e.g. "jane.doe+bills@mail.example.com"; the whole string must match.
	 */
	private static final Pattern REGEX_EMAIL =
			Pattern.compile("[A-Za-z0-9._%+-]+@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?[.])+[A-Za-z]{2,}");

	@Override
	public boolean isValid(String text) {
		return text != null && REGEX_EMAIL.matcher(text).matches();
	}
}
