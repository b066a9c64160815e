/*
 * Wraps a TextView so that reading it gives null when the view holds no text (as TextUtil.isEmpty
 * judges it), and the text as a String otherwise.
 */
package com.dalviro.customerportalapp.text;

import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

public class NullableTextField implements TextField {

	private final TextView textView;

	public NullableTextField(@NotNull TextView textView) {
		this.textView = textView;
	}

	@Override
	public String getText() {
		CharSequence text = textView.getText();

		if (TextUtil.isEmpty(textView.getText())) {
			return null;
		}

		return text.toString();
	}
}
