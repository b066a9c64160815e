package com.dalviro.customerportalapp.text;

/**
 * Null-safe checks on text. Blank text, only whitespace, counts as empty; the text "null" does not.
 */
public final class TextUtil {

	private TextUtil() {
	}

	public static boolean isEmpty(CharSequence text) {
		// trim removes only characters up to U+0020, so a no-break space (U+00A0) still counts as
		// text.
		return text == null || text.toString().trim().isEmpty();
	}

	public static boolean hasValue(CharSequence text) {
		return !isEmpty(text);
	}
}
