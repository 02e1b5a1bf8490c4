/*
 * Extends an original-input definition with its input side. It covers the elements feeding it,
 * their entrance info and port parameters, and bindings of parameter values. It also covers output
 * ports and elements, looked up per port definition or per target element.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import java.util.Collection;

import org.dom4j.Element;

interface IMultiInputDefinitionInfo extends IOriginalInputDefinitionInfo
{

	public Collection<Element> getInputElements();
	
	public EntranceInfo getEntranceInfo(Element srcElement);
	
	public IParameterBinding getInputBinding(Element parameterValueHandlerElement);
	
	public Collection<ActionDefinitionHandler.ParameterHandler> getInputPortParameters(Element fromElement);

	public ActionDefinitionHandler.ParameterHandler getInputPortParameter(Element fromElement, Element fromPortElement);

	public ActionDefinitionHandler.ParameterHandler getOutputPortParameter(Element toElement, Element toPortElement);

	public Collection<ActionDefinitionHandler.PortDefinitionHandler> getAllOutputPortDefinitions();
	
	public Collection<Element> getOutputElements(Element flowPortDefinitionElement);
	
	/**
	 * Pairs a parameter handler with a code string for one input binding.
	 */
	public static interface IParameterBinding
	{

		public ActionDefinitionHandler.ParameterHandler getParameter();

		public String getCode();

	}

}
