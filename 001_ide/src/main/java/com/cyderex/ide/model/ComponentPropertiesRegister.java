/*
 * Walks the properties of a plugin property holder or a validation container and reports to a
 * listener each element and attribute pair, together with the separator characters that go with
 * it. Property types decide which element is reported: child elements for sort attributes and
 * validation links, otherwise the input element itself. Any other kind of container throws a
 * RuntimeException.
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

public class ComponentPropertiesRegister {

	public static interface IComponentPropertiesRegisterListener {

		/**
		 * Called once per element and attribute pair found; the attribute name may be null when
		 * the property defines none.
		 */
		public void registerProperty(MFElement mfElement, String attribute, String separatorChar);

	}

	/**
	 * The casts to MFElement require every selected or input element to be an MFElement instance,
	 * else a ClassCastException is thrown.
	 */
	public static void registerProperties(IMFElement inputElement, Object propertyContainer, IComponentPropertiesRegisterListener listener) {
		if (propertyContainer instanceof IPluginPropertyHolder) {
			IPluginPropertyHolder<?, ?, ?> propHolder = (IPluginPropertyHolder<?, ?, ?>) propertyContainer;
			for (IPluginProperty<?> prop : propHolder.getProperties()) {
				IPluginProperty.IPropertyType type = prop.getPropertyType();
				String attrName = prop.get("attributeName");
				String separatorChars = type.getSeparatorChars();
				// Both sort-attribute types report each child element named by the property's
				// elementName, even when the separator characters are empty.
				if (type == IComponentProperty.Type.SORT_ATTRIBUTES || type == IEventProperty.Type.SORT_ATTRIBUTES) {
					for (IMFElement order : inputElement.selectElements(prop.get("elementName"))) {
						listener.registerProperty((MFElement) order, attrName, separatorChars);
					}
				} else if (type == IComponentProperty.Type.VALIDATION_LINKS) {
					for (IMFElement link : inputElement.selectElements("VRValidationLink")) {
						listener.registerProperty((MFElement) link, "linkId", separatorChars);
					}
				} else if (!Strings.isNullOrEmpty(separatorChars)) {
					listener.registerProperty((MFElement) inputElement, attrName, separatorChars);
				}
			}
		} else if (propertyContainer instanceof IValidationContainer) {
			// A validation property is reported only when both its attributeName and the separator
			// characters from VRuleHelper are non-empty.
			for (IValidationProperty property : ((IValidationContainer) propertyContainer).getPropertyList()) {
				String attrName = property.valueOf("@attributeName");
				String separatorChars = VRuleHelper.getSeparatorChars(property);
				if (!Strings.isNullOrEmpty(attrName) && !Strings.isNullOrEmpty(separatorChars)) {
					listener.registerProperty((MFElement) inputElement, attrName, separatorChars);
				}
			}
		} else {
			throw new RuntimeException("Unsupported property holder " + propertyContainer);
		}
	}

}
