/*
 * Clipboard handler for operation components that names three attributes to copy: disable
 * validation, the icon and show-all-parts.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;

public final class OperationClipboardHandler extends AbstractPluginComponentClipboardHandler {

	/**
	 * Boolean descriptor for the disableValidation attribute, labelled Disable Validation and
	 * filed under the general type and property group; it is public, so other classes can use the
	 * same instance.
	 */
	public static final IClipboardAttributeDescriptor DISABLE_VALIDATION_PROPERTY = 
			new ClipboardBooleanAttributeDescriptor(
					"disableValidation", "Disable Validation", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL); //$NON-NLS-1$ //$NON-NLS-2$

	public OperationClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> activeRegistry, final Class<? extends IMFElement> modelClass) {
		super(activeRegistry, modelClass);
	}

	/**
	 * Appends rather than replaces, so descriptors already in the list stay. The order is disable
	 * validation, icon, then SHOW_ALL_PARTS, which is inherited, since this class does not declare
	 * it.
	 */
	@Override
	void fillAttributesToCopy(final List<IClipboardAttributeDescriptor> attributeDescriptors) {
		attributeDescriptors.add(DISABLE_VALIDATION_PROPERTY);
		attributeDescriptors.add(AbstractWebMLElementClipboardHandler.ICON_PROPERTY);
		attributeDescriptors.add(SHOW_ALL_PARTS);
	}

}
