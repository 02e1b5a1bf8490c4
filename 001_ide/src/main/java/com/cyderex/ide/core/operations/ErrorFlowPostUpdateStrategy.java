package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ITargetErrorFlowElement;

/**
 * Error flow update strategy class
 */
public final class ErrorFlowPostUpdateStrategy extends AbstractActionFlowPostUpdateStrategy<IErrorFlow> {
	/**
	 * Flow can be removed if {@code element} has not a compatible source or target
	 */
	@Override
	boolean isToBeRemove(IErrorFlow element) {		
		// The flow is removed when its source cannot emit error flows or its target cannot receive
		// them. Only when both fit do the parameter-flow rules decide.
		IMFElement sourceElement = element.getSourceElement();
		if (! (sourceElement instanceof ISourceErrorFlowElement) ) {
			return true;
		}
		IMFElement targetElement = element.getTargetElement();
		if (!(targetElement instanceof ITargetErrorFlowElement)) {
			return true;
		}
		return AbstractParameterFlowPostUpdateStrategy.isToBeRemoveParameterFlow(element);
	}	
}
