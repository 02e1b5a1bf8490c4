/*
 * Text field item whose entries are checked by one shared validator, set in the first constructor,
 * which the descriptor constructor calls with the descriptor's attribute name and label.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;

import java.util.List;

/**
 * A text field accepting an integer, an empty value or an expression ${...}.
 */
public class IntegerPropertyItem extends TextFieldPropertyItem {

	private static final IPropertyValidator INTEGER = new IPropertyValidator() {
		@Override
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			// A null value has nothing to check and is accepted.
			if (commonValue == null) {
				return null;
			}
			String txt = commonValue.toString().trim();
			// Values are trimmed first, so " 42 " passes. "${n}" passes without parsing. "4.2" and
			// "99999999999", which is beyond int range, fail parseInt and get the message.
			if (txt.isEmpty() || (txt.startsWith("${") && txt.endsWith("}"))) {
				return null;
			}
			try {
				Integer.parseInt(txt);
				return null;
			} catch (NumberFormatException e) {
				return "The entered value is not an integer";
			}
		}
	};

	public IntegerPropertyItem(String attrName, String labelText, boolean readOnly, int externalEditorsCount) {
		super(attrName, labelText, readOnly, externalEditorsCount);
		setPropertyValidator(INTEGER);
	}

	public IntegerPropertyItem(IClipboardAttributeDescriptor descriptor, boolean readOnly, int externalEditorsCount) {
		this(descriptor.getAttributeName(), descriptor.getLabel(), readOnly, externalEditorsCount);
	}
}
