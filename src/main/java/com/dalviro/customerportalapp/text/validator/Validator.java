/*
 * Generic yes/no check of a value; PhoneValidator implements it for strings.
 */
package com.dalviro.customerportalapp.text.validator;

public interface Validator<T> {

	public boolean isValid(T text);

}
