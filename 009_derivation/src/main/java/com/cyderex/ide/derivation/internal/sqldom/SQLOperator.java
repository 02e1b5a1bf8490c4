/*
 * Element holding an operator symbol, added as text.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLOperator extends SQLDomElement {

	static final String TAG = "Operator";

	public void add(String op);
}
