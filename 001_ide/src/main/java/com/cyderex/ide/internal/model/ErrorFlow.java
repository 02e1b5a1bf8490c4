/*
 * Wraps an ErrorFlow element, whose source is the element that contains it and whose target is the
 * element named by id in its to attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.ErrorFlowPostUpdateStrategy;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ITargetErrorFlowElement;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ErrorFlow extends ActionFlow implements IErrorFlow {
	
	public static final QName QNAME = getQName("ErrorFlow");

	private static final Class<IErrorFlow> PUBLIC_TYPE = IErrorFlow.class;
	
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ErrorFlowPostUpdateStrategy();
	
	public ErrorFlow(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IErrorFlow> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	public ISourceErrorFlowElement getSourceElement() {
		// The ".." step selects the parent element, which must implement ISourceErrorFlowElement.
		return (ISourceErrorFlowElement) selectSingleElement("..", null);
	}

	public ITargetErrorFlowElement getTargetElement() {
		String toValue = getDOMElement().attributeValue("to");
		// A flow with no to attribute has no target, so null is returned without a lookup.
		if (toValue == null)
			return null;
		return (ITargetErrorFlowElement) getElementById(toValue);
	}

}
