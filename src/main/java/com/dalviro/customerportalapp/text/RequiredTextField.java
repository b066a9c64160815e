/*
 * Wraps a TextView whose text must be present. Reading it returns the text; when the text is
 * empty, it shows an error message on the view, moves focus there and throws instead of returning.
 * The static from methods look the view up by id, in either an Activity or a View, with or without
 * a custom error string resource.
 */
package com.dalviro.customerportalapp.text;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.dalviro.customerportalapp.R;

import org.jetbrains.annotations.NotNull;

public class RequiredTextField implements TextField {

	private final TextView textView;
	/**
	 * Null means the default required-field message is shown; only the two-argument constructor
	 * sets a value.
	 */
	private Integer errorMsgResId;

	private static final int DEFAULT_ERROR_MSG = R.string.error_field_required;

	public static RequiredTextField from(@NotNull Activity parent, @IdRes int id) {
		return new RequiredTextField(parent.findViewById(id));
	}

	public static RequiredTextField from(@NotNull View parent, @IdRes int id) {
		return new RequiredTextField(parent.findViewById(id));
	}

	public static RequiredTextField from(@NotNull Activity parent, @IdRes int id, @StringRes int errorMsgResId) {
		return new RequiredTextField(parent.findViewById(id), errorMsgResId);
	}

	public static RequiredTextField from(@NotNull View parent, @IdRes int id, @StringRes int errorMsgResId) {
		return new RequiredTextField(parent.findViewById(id), errorMsgResId);
	}

	public RequiredTextField(@NotNull TextView textView) {
		this.textView = textView;
		errorMsgResId = null;
	}

	public RequiredTextField(@NotNull TextView textView, @StringRes int errorMsgResId) {
		this.textView = textView;
		this.errorMsgResId = errorMsgResId;
	}

	public TextView getView() {
		return textView;
	}

	@NotNull
	@Override
	public String getText() {
		CharSequence text = textView.getText();

		// Empty text never reaches the return, so a caller of getText receives either non-empty
		// text or an exception.
		if (TextUtil.isEmpty(text)) {
			String errorMessage;

			if (errorMsgResId == null) {
				errorMessage =
						textView.getContext().getString(DEFAULT_ERROR_MSG);
			} else {
				errorMessage = textView.getContext().getString(errorMsgResId);
			}

			textView.setError(errorMessage);
			textView.requestFocus();
			// the error stays on the field; the caller is aborted with a NullPointerException
			throw null;
		}

		return text.toString();
	}
}
