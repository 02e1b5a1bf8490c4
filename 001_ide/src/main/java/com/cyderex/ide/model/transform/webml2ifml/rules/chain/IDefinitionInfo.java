/*
 * Describes one action definition as the chain converters see it: its handler, the elements and
 * port definitions on its output side, the parameters on its data input and output ports, and a
 * URL fragment provider. DefinitionInfo supplies done, getDefinition and equalsSource, and in that
 * class done must come before the other two.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Element;

interface IDefinitionInfo
{

	public ActionDefinitionHandler getDefinition();

	/**
	 * DefinitionInfo returns the same object here, so a chain of calls can end in done().
	 */
	public IDefinitionInfo done();

	public boolean equalsSource(DefinitionSourceCollectors.DefinitionSource source);

	public Collection<Element> getOutputElements();

	public Collection<ActionDefinitionHandler.PortDefinitionHandler> getOutputPortDefinitions(Element element);

	public Collection<ActionDefinitionHandler.PortDefinitionHandler> getOutputPortDefinitions(Element element, String flowPortType);

	public Map<String, Collection<ActionDefinitionHandler.PortDefinitionHandler>> getOutputPortDefinitionsWithCodeRefByElement(Element element);
	
	public Collection<ActionDefinitionHandler.ParameterHandler> getDataInputPortParameters();

	public ActionDefinitionHandler.ParameterHandler getDataInputPortParameter(Element element, Element portElement);

	public Collection<ActionDefinitionHandler.PortDefinitionHandler> getDataOutputPortDefinitions(Element portElement);

	public ActionDefinitionHandler.ParameterHandler getDataOutputPortParameter(Element portElement, ActionDefinitionHandler.PortDefinitionHandler portDefinition, Element parameterValueElement);

	public EntranceInfo.UrlFragmentProvider getUrlFragmentProvider();

}
