/*
 * Style-nature predicate bound to the wrstylenature identifier.
 */
package com.cyderex.ide.styles.editors;

public final class WebStyleNaturePredicateOld extends StyleNaturePredicate {

	public WebStyleNaturePredicateOld() {
		super("com.cyderex.ide.styles.wrstylenature");
	}
}
