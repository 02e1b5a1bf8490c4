/*
 * Builds a single-attribute compare descriptor from a validation property, reading its
 * @attributeName and @defaultValue and adding a colon to the text from the components label
 * provider.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

public class AttributeVRulePropertyDescriptor extends
		AttributePropertyDescriptor implements IVRulePropertyDescriptor {

	public AttributeVRulePropertyDescriptor(IValidationProperty prop,
			IMFCompareManager compareManager) {
		super(prop.valueOf("@attributeName"),
				ComponentsViewers.LABEL_PROVIDER.getText(prop) + ':', true,
				prop.valueOf("@defaultValue"),
				compareManager);
	}

}
