/*
 * Text field item for the custom URL name attribute. It takes its attribute name and label from
 * the clipboard handler's property descriptor and validates input with the shared custom URL
 * validator.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.ui.properties.items.CustomURLValidator;

public final class CustomURLNamePropertyItem extends TextFieldPropertyItem {

	public CustomURLNamePropertyItem(int externalEditorsCount) {
        super(AbstractWebMLElementClipboardHandler.CUSTOM_URL_NAME_PROPERTY.getAttributeName(), AbstractWebMLElementClipboardHandler.CUSTOM_URL_NAME_PROPERTY.getLabel(), false, externalEditorsCount);
        setPropertyValidator(CustomURLValidator.getDefault());
    }
	
}
