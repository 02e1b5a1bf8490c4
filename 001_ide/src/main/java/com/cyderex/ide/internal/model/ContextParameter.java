/*
 * Models a context parameter element, reporting IContextParameter as its public type and supplying
 * its update strategy. The strategy and the type are static, so all instances share them.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ContextParameterUpdateStrategy;
import com.cyderex.ide.model.IContextParameter;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public final class ContextParameter extends WebMLElement implements
	IContextParameter {

    public static final QName QNAME = WebMLElement.getQName("ContextParameter");

    private static final Class<IContextParameter> PUBLIC_TYPE = IContextParameter.class;
    /**
     * One strategy instance is created when the class loads, and getUpdateStrategy returns it.
     */
    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ContextParameterUpdateStrategy();
	
    public ContextParameter(final Element elem, final String modelId) {
	super(elem, modelId);
    }
    
    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    @Override
    public final Class<IContextParameter> getPublicType() {
	return PUBLIC_TYPE;
    }
}
