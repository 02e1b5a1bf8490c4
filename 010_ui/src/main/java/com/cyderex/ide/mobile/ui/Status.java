/*
 * Three plain states, IN, INOUT and NONE, carrying no data.
 */
package com.cyderex.ide.mobile.ui;

public enum Status {
	IN,
	INOUT,
	NONE;
}
