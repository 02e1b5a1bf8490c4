/*
 * Style-nature predicate bound to the webstylenature identifier.
 */
package com.cyderex.ide.styles.editors;

public final class WebStyleNaturePredicate extends StyleNaturePredicate {

	public WebStyleNaturePredicate() {
		super("com.cyderex.ide.styles.webstylenature");
	}
}
