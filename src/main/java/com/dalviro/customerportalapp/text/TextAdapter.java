package com.dalviro.customerportalapp.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty callbacks, so a listener overrides only the one it needs.
 */
public abstract class TextAdapter implements TextWatcher {

	/**
	 * Nothing here is abstract, so a subclass that overrides none of the three compiles and does
	 * nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}
}
