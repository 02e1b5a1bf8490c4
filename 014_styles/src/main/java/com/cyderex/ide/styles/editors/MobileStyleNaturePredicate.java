/*
 * Style nature predicate bound to the mobile style nature id.
 */
package com.cyderex.ide.styles.editors;

public final class MobileStyleNaturePredicate extends StyleNaturePredicate {

	public MobileStyleNaturePredicate() {
		super("com.cyderex.ide.styles.mobilestylenature");
	}

}
