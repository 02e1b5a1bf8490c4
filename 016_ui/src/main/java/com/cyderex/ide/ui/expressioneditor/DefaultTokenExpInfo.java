/*
 * Classifies one expression token string as an operator (type 1), a bracket (type 2) or an operand
 * (type 0) when it is built, and keeps the string and its type for later reads.
 */
package com.cyderex.ide.ui.expressioneditor;

import org.apache.commons.lang.ArrayUtils;

public class DefaultTokenExpInfo implements ExpressionEditorDesktop.ITokenExpInfo {

	private String			value;
	private int				type;

	public DefaultTokenExpInfo(String str, String[] operatorsLabels,
			String[] operatorsValues) {
		value = str;
		// The operator test runs first, so a string that is listed as an operator and is also a
		// bracket gets type 1; a null label or value array just fails the contains check.
		if (ArrayUtils.contains(operatorsLabels, value)
				|| ArrayUtils.contains(operatorsValues, value)) {
			// operator
			type = 1;
		} else {
			if (BracketType.Helper.isBracket(str)) {
				// bracket
				type = 2;
			} else {
				// operand
				type = 0;
			}
		}
	}

	public final String geValue() {
		return value;
	}
	public final int getType() {
		return type;
	}
	public final String toString() {
		return new StringBuilder(getClass().getSimpleName()).append(" value='").append(value).append("' type='").append(type).append("'").toString();
	}
}
