/*
 * Text property that accepts a float, a blank value, or a "${...}" expression; a single shared
 * validator, installed by the constructor, returns an error message or null.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FloatPropertyItem extends TextFieldPropertyItem {

	private static final IPropertyValidator VALIDATOR = new IPropertyValidator() {
		
		@Override
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			// A null value passes, as does one that is blank after trimming.
			if (commonValue != null) {
				String txt = commonValue.toString().trim();
				if (StringUtils.isBlank(txt)) {
					return null;
				}
				// if an expression use '${' with '}'
				if (txt != null && txt.startsWith("${") && txt.endsWith("}")) { //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
				
				// Float.parseFloat also accepts forms such as "1e3", "2.5f" and "NaN".
				try {
                    Float.parseFloat(txt);
                } catch (Throwable e) {
                    return "The entered value does not contain a parsable float";
                }
			}
			return null;
		}		
	};
	
	public FloatPropertyItem(String id, String labelText, boolean readOnly, int externalEditorsCount) {
		super(id, labelText, readOnly, externalEditorsCount);
		setPropertyValidator(VALIDATOR);
	}

}
