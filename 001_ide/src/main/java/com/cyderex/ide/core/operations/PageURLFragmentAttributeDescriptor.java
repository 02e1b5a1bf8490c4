/*
 * Describes the page urlFragment attribute for clipboard copy and model documentation, where the
 * value is shown as one "/{...}" placeholder per whitespace-separated token instead of the raw
 * text.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.ide.core.modeldoc.WebMLDocPropertyFactory;

import org.apache.commons.lang.StringUtils;

public class PageURLFragmentAttributeDescriptor extends ClipboardAttributeDescriptor implements ICustomClipboardAttributeDescriptor {
	public static final String URL_FRAGMENT_PROPERTY_LABEL = "URL Fragment";

	public PageURLFragmentAttributeDescriptor(
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super("urlFragment", URL_FRAGMENT_PROPERTY_LABEL, docAttributeType, propertyGroup);
	}

	public interface PageURLFragmentLabelProvider {
		String getText(IMFRootElement rootElem, String value);
	}
	
	/**
	 * Shared stateless provider that the documentation property calls back to render a value.
	 */
	private static final PageURLFragmentLabelProvider _LABEL_PROVIDER = new PageURLFragmentLabelProvider() {
		@Override
		public String getText(IMFRootElement rootElem, String value) {
			return getPropertyLabel(rootElem, value);
		}
	};

	@Override
	public IModelDocProperty createModelDocProperty() {
		return new WebMLDocPropertyFactory.PageURLFragmentDocProperty(getAttributeName(), getLabel(), getDefaultValue(), _LABEL_PROVIDER);
	}

	/**
	 * Counts the tokens with StringUtils.split, which splits on whitespace, and repeats the
	 * placeholder that many times. For example, "a b" gives "/{...}/{...}", and null gives the
	 * empty string.
	 */
	public final static String getPropertyLabel(IMFRootElement rootElement, String value) {
		if (value == null) {
			return "";
		}
		return StringUtils.repeat("/{...}", StringUtils.split(value).length);
	}
}
