/*
 * Exposes the single input element of a definition with its entrance info, and looks up the
 * parameter handler for an input port and for an output port under a master parameter binding.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import org.dom4j.Element;

interface ISingleInputDefinitionInfo extends IDefinitionInfo {

	Element getInputElement();

	EntranceInfo getEntranceInfo();

	ActionDefinitionHandler.ParameterHandler getInputPortParameter(Element portDef);
	ActionDefinitionHandler.ParameterHandler getOutputPortParameter(Element portDef,
			ActionDefinitionHandler.PortDefinitionHandler actionPortDef, Element masterParameterBinding);

}
