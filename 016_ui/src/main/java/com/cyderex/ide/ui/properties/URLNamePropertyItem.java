/*
 * A text field for the URL name attribute, whose attribute key and label come from
 * AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY. A nested helper supplies its validator
 * and the value shown when the field is empty.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;

import java.util.List;

public final class URLNamePropertyItem extends TextFieldPropertyItem {

	public URLNamePropertyItem(int externalEditorsCount) {
		super(AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY.getAttributeName(), AbstractWebMLElementClipboardHandler.URL_NAME_PROPERTY.getLabel(), false, externalEditorsCount);
		// The validator installed here returns null for every input.
		setPropertyValidator(URLNameHelper.VALIDATOR);
	}
	
	@Override
	protected String getTextWhenEmpty(IMFElement model) {
		// Passes @name, with @id as the fallback, to Strings2.defaultIfEmpty. normalizeName then
		// returns that string unchanged, or throws IllegalArgumentException if it is null or
		// empty.
		return URLNameHelper.normalizeName(Strings2.defaultIfEmpty(model.valueOf("@name"), model.valueOf("@id")));
	}
	
	public static final class URLNameHelper {
		
		private static final IPropertyValidator VALIDATOR = new URLNameValidator();
			
		private static class URLNameValidator implements IPropertyValidator {
			
			@Override
			public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
				return null;
			}
		}
		
		public static String normalizeName(String name) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
			return name;
		}
	}
}
