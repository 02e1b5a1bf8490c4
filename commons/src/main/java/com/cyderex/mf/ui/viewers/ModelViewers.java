/*
 * Builds a readable label from a model type's simple name by dropping a leading interface "I" and
 * putting a space before each uppercase letter that follows a lowercase one.
 */
package com.cyderex.mf.ui.viewers;

import com.cyderex.mf.core.IModelElement;

/**
 * Labels of the model kinds.
 */
public final class ModelViewers {

	private ModelViewers() {
	}

	/** "IValidationRule" gives "Validation Rule". */
	public static String getText(Class<? extends IModelElement> publicType) {
		if (publicType == null) {
			return "";
		}
		String name = publicType.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only a lowercase-to-uppercase step splits, so "XMLRule" stays "XMLRule".
			if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
