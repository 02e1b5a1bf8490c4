/*
 * Keeps a section only for elements whose parent is an input or output port definition, where the
 * constructor flag chooses the direction.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericOutputPortDefinition;

/**
 * Base filter for in or out port definition.
 */
abstract class AbstractInOrOutPortDefinitionParameterPropertySectionFilter
		extends WebMLBulkPropertySectionFilter {

	private final boolean fIsInputFlag;

	public AbstractInOrOutPortDefinitionParameterPropertySectionFilter(
			boolean isInputFlag) {
		fIsInputFlag = isInputFlag;
	}

	@Override
	public final boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		// The parent is looked up only after the superclass filter accepts the element.
		if (!super.evaluateModel(model, descriptor)) {
			return false;
		}
		IMFElement portDefinition = model.getParentElement();
		// With fIsInputFlag true, an input-port parent gives true and an output-port parent gives
		// false; with the flag false the results swap.
		if (portDefinition instanceof IGenericInputPortDefinition) {
			return fIsInputFlag;
		} else if (portDefinition instanceof IGenericOutputPortDefinition) {
			return !fIsInputFlag;
		} else {
			// Any other parent, null included, is logged as an error and rejected.
			Logs.logError("Unexpeced type for port definition:\n"
					+ portDefinition);
			return false;
		}
	}

}
