/*
 * Generic contract that turns a value into non-null display text.
 */
package com.dalviro.customerportalapp.text.format;

import org.jetbrains.annotations.NotNull;

public interface Formatter<T> {

	@NotNull
	String format(T value);

}
