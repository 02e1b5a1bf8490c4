/*
 * Element for a literal value; add takes its image and one of the STR, NUM, BOOL or SYSVAR type
 * codes.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLConstant extends SQLDomElement {

	static final String TAG = "Constant";

	static final int STR = 0;

	static final int NUM = 1;

	static final int BOOL = 2;

	static final int SYSVAR = 3;

	public void add(String image, int type);
}
