/*
 * Decides whether an action-flow section applies to a model: beyond the base bulk filter, the flow
 * must have a source element, and that source must be an operation exactly when the constructor
 * flag is true. A flow without a source is rejected whatever the flag.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.ISourceActionFlowElement;

abstract class AbstractActionFlowPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	private final boolean fOperationState;

	AbstractActionFlowPropertySectionFilter(final boolean operationState) {
		fOperationState = operationState;
	}

	@Override
	public final boolean evaluateModel(final IMFElement model, final ISectionDescriptor anISectionDescriptor) {
		if (!super.evaluateModel(model, anISectionDescriptor)) {
			return false;
		}
		final ISourceActionFlowElement source = ((IActionFlow) model).getSourceElement();
		if (source == null) {
			return false;
		}
		if (fOperationState == (source instanceof IOperation)) {
			return true;
		}
		return false;
	}
}
