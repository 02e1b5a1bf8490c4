package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * The plain property descriptors: attributes and texts.
 */
public class MFPropertyDescriptorFactory implements IMFPropertyDescriptorFactory {

	protected final IMFCompareManager compareManager;

	private IPropertyDescriptor idDescriptor;

	public MFPropertyDescriptorFactory(IMFCompareManager compareManager) {
		this.compareManager = compareManager;
	}

	public IMFCompareManager getCompareManager() {
		return compareManager;
	}

	@Override
	public IPropertyDescriptor getIdDescriptor() {
		if (idDescriptor == null) {
			idDescriptor = new AttributePropertyDescriptor("id", "Id:", false, compareManager);
		}
		return idDescriptor;
	}

	@Override
	public IPropertyDescriptor createAttributeDescriptor(String attributeName, String labelText, boolean enabled) {
		return new AttributePropertyDescriptor(attributeName, labelText, enabled, compareManager);
	}

	/** The attribute a clipboard descriptor describes (an id list when it refers to ids). */
	public IPropertyDescriptor createAttributeDescriptor(IClipboardAttributeDescriptor descriptor, boolean enabled) {
		if (descriptor instanceof ICustomClipboardAttributeDescriptor) {
			IPropertyDescriptor custom = createCustomAttributeDescriptor((ICustomClipboardAttributeDescriptor) descriptor, enabled);
			if (custom != null) {
				return custom;
			}
		}
		return createPlainAttributeDescriptor(descriptor, enabled);
	}

	/**
	 * The descriptor of an attribute with its own kind of values (URL fragments ...); by default the
	 * plain attribute one.
	 */
	public IPropertyDescriptor createCustomAttributeDescriptor(ICustomClipboardAttributeDescriptor attributeDescriptor, boolean enabled) {
		return createPlainAttributeDescriptor(attributeDescriptor, enabled);
	}

	private IPropertyDescriptor createPlainAttributeDescriptor(IClipboardAttributeDescriptor descriptor, boolean enabled) {
		String label = descriptor.getLabel() + ':';
		return descriptor.isIdRefsType()
				? new IdRefsPropertyDescriptor(descriptor.getAttributeName(), label, enabled, compareManager)
				: new AttributePropertyDescriptor(descriptor.getAttributeName(), label, enabled, compareManager);
	}

	/** An attribute whose absence counts as defaultValue. */
	public IPropertyDescriptor createAttributeDescriptor(String attributeName, String labelText, boolean enabled,
			String defaultValue) {
		return new AttributePropertyDescriptor(attributeName, labelText, enabled, defaultValue, compareManager);
	}

	@Override
	public IPropertyDescriptor createTextDescriptor(String xpath, String labelText, boolean enabled) {
		return new TextElementPropertyDescriptor(xpath, labelText, enabled, compareManager);
	}

	/** The text of the child element at elemPath, whose model type is textNodePublicType. */
	public IPropertyDescriptor createTextElementDescriptor(String elemPath, Class<? extends IMFElement> textNodePublicType,
			String labelText, boolean enabled) {
		return new TextElementPropertyDescriptor(elemPath, textNodePublicType, labelText, enabled, compareManager);
	}
}
