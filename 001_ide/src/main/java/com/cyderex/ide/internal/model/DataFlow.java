/*
 * Models a data flow: an interaction flow whose source is its parent element and whose target is
 * named by its to attribute.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.DataFlowPostUpdateStrategy;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ITargetDataFlowElement;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class DataFlow extends InteractionFlow implements IDataFlow {

    public static final QName QNAME = WebMLElement.getQName("DataFlow");

    private static final Class<IDataFlow> PUBLIC_TYPE = IDataFlow.class;
    private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DataFlowPostUpdateStrategy();
    
    public DataFlow(final Element elem, final String modelId) {
	super(elem, modelId);
    }

    public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
	return POST_UPDATE_STRATEGY;
    }
    
    @Override
    public final Class<IDataFlow> getPublicType() {
	return PUBLIC_TYPE;
    }

    
    @Override
    public ISourceDataFlowElement getSourceElement() {
	// The source is the parent, found with the ".." path and cast to ISourceDataFlowElement.
	return (ISourceDataFlowElement) selectSingleElement("..", null);
    }

    @Override
    public ITargetDataFlowElement getTargetElement() {
	final String toValue = getDOMElement().attributeValue("to");
	// A flow with no to attribute has no target and returns null. Otherwise the value is looked up
	// as an id through getElementById and cast to ITargetDataFlowElement.
	if (toValue == null) {
		return null;
	}
	return (ITargetDataFlowElement) getElementById(toValue);
    }
}
