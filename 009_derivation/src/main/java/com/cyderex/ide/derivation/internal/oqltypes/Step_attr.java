/*
 * Holds two strings, a target and an alias, both initially null.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

public class Step_attr {

	public String target = null;
	public String alias = null;
	
}
