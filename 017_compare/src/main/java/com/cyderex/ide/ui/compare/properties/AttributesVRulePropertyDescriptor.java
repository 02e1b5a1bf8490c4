/*
 * Builds a multi-reference attribute descriptor from a validation property's @attributeName and
 * @defaultValue, labelled with the components label provider's text followed by a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

public class AttributesVRulePropertyDescriptor extends
		AttributesPropertyDescriptor implements IVRulePropertyDescriptor {

	public AttributesVRulePropertyDescriptor(IValidationProperty prop,
			IMFCompareManager compareManager) {
		super(prop.valueOf("@attributeName"),
				ComponentsViewers.LABEL_PROVIDER.getText(prop) + ':', true,
				prop.valueOf("@defaultValue"),
				compareManager);
	}
}
