/*
 * Abstract port element that computes its outgoing parameter flows by passing itself to the shared
 * Flows helper instead of reading child elements.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IGenericPort;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;

import org.dom4j.Element;

abstract class GenericPort extends WebMLElement implements IGenericPort {

	public GenericPort(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}
}
