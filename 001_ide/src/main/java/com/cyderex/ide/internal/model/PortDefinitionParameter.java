/*
 * Models a PortDefinitionParameter element, supplying its public type and a single update strategy
 * shared by all instances, and reaching the owning port definition through its parent.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.PortDefinitionParameterUpdateStrategy;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;

import org.dom4j.Element;
import org.dom4j.QName;

public final class PortDefinitionParameter extends WebMLElement implements
		IPortDefinitionParameter {
    public final static QName QNAME;

    static {
	QNAME = getQName("PortDefinitionParameter");
    }

    private static final Class<IPortDefinitionParameter> PUBLIC_TYPE = IPortDefinitionParameter.class;

    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PortDefinitionParameterUpdateStrategy();

    public PortDefinitionParameter(Element elem, String modelId) {
	super(elem, modelId);
    }

    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    @Override
    public final Class<IPortDefinitionParameter> getPublicType() {
	return PUBLIC_TYPE;
    }

    @Override
    public final IPortDefinition<?> getParentPortDefinition() {
	// The parent is found with the ".." path and cast to a wildcard IPortDefinition, so this
	// parameter must be a direct child of a port definition.
	return (IPortDefinition<?>) selectSingleElement("..", null);
    }

}
