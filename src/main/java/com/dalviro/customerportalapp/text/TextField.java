/*
 * Common read contract for text inputs; each implementation decides what an empty field yields.
 */
package com.dalviro.customerportalapp.text;

public interface TextField {

	public String getText();

}
