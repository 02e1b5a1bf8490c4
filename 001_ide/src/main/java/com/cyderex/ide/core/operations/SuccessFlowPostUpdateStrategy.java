/*
 * Decides whether a success flow must be removed after an update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetSuccessFlowElement;

public final class SuccessFlowPostUpdateStrategy
		extends
		AbstractActionFlowPostUpdateStrategy<ISuccessFlow> {

	@Override
	boolean isToBeRemove(ISuccessFlow flow) {
		IMFElement sourceElement = flow.getSourceElement();
		// A source or target of the wrong kind removes the flow, including a missing one, since
		// instanceof is false for null. Otherwise the generic parameter-flow check decides.
		if (!(sourceElement instanceof ISourceSuccessFlowElement)) {
			return true;
		}
		IMFElement targetElement = flow.getTargetElement();
		if (!(targetElement instanceof ITargetSuccessFlowElement)) {
			return true;
		}
		return AbstractParameterFlowPostUpdateStrategy
				.isToBeRemoveParameterFlow(flow);
	}
}
