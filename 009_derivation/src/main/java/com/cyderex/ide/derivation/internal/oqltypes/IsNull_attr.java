/*
 * Holds only a negation flag, which is false unless set.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

public class IsNull_attr {

	public boolean not = false;
	
}
