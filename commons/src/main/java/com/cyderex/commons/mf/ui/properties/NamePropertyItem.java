/*
 * A text field for the "name" attribute whose validator refuses a missing name or one of only
 * whitespace, so such a value is never written to the models.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The name of the element (attribute name); an empty name is refused.
 */
public class NamePropertyItem extends TextFieldPropertyItem {

	private static final IPropertyValidator NOT_EMPTY = new IPropertyValidator() {
		@Override
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			// The value is trimmed first, so a name of spaces alone counts as empty.
			return commonValue == null || commonValue.toString().trim().isEmpty() ? "The name cannot be empty" : null;
		}
	};

	public NamePropertyItem(int externalEditorsCount) {
		super("name", "Name", false, externalEditorsCount);
		setPropertyValidator(NOT_EMPTY);
	}
}
