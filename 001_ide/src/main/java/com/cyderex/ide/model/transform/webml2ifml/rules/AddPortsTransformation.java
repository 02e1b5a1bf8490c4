/*
 * Gives a module instance explicit ports taken from its module definition and reconnects the
 * instance's flows and properties to them. It resolves the definition by id and adds one InputPort
 * or OutputPort per matching port definition. It then points every incoming flow at the input port
 * and moves each outgoing flow under the output port chosen by its codeRef. Home, default and
 * customURLName settings that referred to the module are moved to the input port. Any mismatch
 * between flows or properties and the available ports ends in an exception.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import java.util.Collection;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

final class AddPortsTransformation extends AbstractNodeTransformation
{
	public AddPortsTransformation(final IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(final Node target, final TransformationContext context) 
	{
		Element module = (Element)target;
		String moduleId = module.attributeValue("id");
		Document document = module.getDocument();
		
		// Find the module definition
		String definitionValue = module.attributeValue("definition");
		// A module without a definition is left unchanged, with no ports added.
		if (Strings.isNullOrEmpty(definitionValue))
		{
			// unspecified definition
			return;
		}
		
		Optional<Element> moduleDefinitionOptional = getIdManager().getElementById(document, definitionValue);
		if (!moduleDefinitionOptional.isPresent())
		{
			throw new RuntimeException("Module definition with id='" + definitionValue + "' not found");
		}
		Element moduleDefinition = moduleDefinitionOptional.get();
		
		// Flows are gathered before any port element is added to the module.
		Collection<Element> incomingFlows = collectIncomingFlows(module, getIdManager());
		Collection<Element> outgoingFlows = collectOutgoingFlows(module);
		
		Element inputPort = null;
	    Map<String, Element> outputPortsByDefinitionId = Maps.newHashMap();
		for (Element child : Elements.elements(moduleDefinition))
		{
			boolean isInput;
			final String childQualifiedName = child.getQualifiedName();
			if ("InputPortDefinition".equals(childQualifiedName))
			{
				isInput = true;
			}
			else if ("OutputPortDefinition".equals(childQualifiedName))
			{
				isInput = false;
			}
			else
			{
				continue;
			}
			
			String definitionId = child.attributeValue("id");
			// Each new port records the id of the port definition it comes from, which is what a
			// codeRef on an outgoing flow is matched against.
			Element port = WebML2IFMLTransformerHelper.markAsNewElement(module.addElement(isInput ? "InputPort" : "OutputPort")
					.addAttribute("id", isInput ? "prefix:ipt" : "prefix:opt"))
					.addAttribute("definition", definitionId);
			
			if (isInput)
			{
				// At most one input port definition is allowed, and output port definition ids
				// must be distinct.
				Preconditions.checkState(inputPort == null, "The module with id='%s' has many input port definitions", moduleId);
				inputPort = port;
			}
			else
			{
				Preconditions.checkState(!outputPortsByDefinitionId.containsKey(definitionId));
				
				outputPortsByDefinitionId.put(definitionId, port);
			}
		}
		
		// Update the incoming flows
		if (!incomingFlows.isEmpty())
		{
			// Incoming flows are retargeted by rewriting their to attribute with the input port id
			// rather than by moving them.
			if (inputPort == null)
			{
				throw new RuntimeException("The module with id='" + moduleId + "' has not available input ports to reconnect the incoming flows");
			}
			
			String inputPortId = inputPort.attributeValue("id");
			for (Element incomingFlow : incomingFlows)
			{
				incomingFlow.addAttribute("to", inputPortId);
			}
		}
		
		// Update the outgoing flows
		for (Element outgoingFlow : outgoingFlows)
		{
			String codeRef = outgoingFlow.attributeValue("codeRef");
			Element port = null;
			
			// Without a codeRef the module must have exactly one output port. Example: with output
			// definitions o1 and o2, a flow with codeRef o2 moves under the o2 port, while a flow
			// without codeRef fails.
			if (Strings.isNullOrEmpty(codeRef))
			{
				if (outputPortsByDefinitionId.size() > 1)
				{
					throw new RuntimeException("The module with id='" + moduleId + "' has many output port definitions");
				}
				
				if (outputPortsByDefinitionId.isEmpty())
				{
					throw new RuntimeException("The module with id='" + moduleId + "' has not enough output ports to reconnect the outgoing flows");
				}
				
				port = outputPortsByDefinitionId.values().iterator().next();
			}
			else
			{
				port = outputPortsByDefinitionId.get(codeRef);
				if (port == null)
				{
					throw new RuntimeException("The module with id='" + moduleId + "' has no output port able to reconnect the outgoing flow using codeRef='" + codeRef);
				}
			}
			
			// Setting codeRef to null removes the attribute, since the port the flow now sits
			// under carries that choice.
			outgoingFlow.addAttribute("codeRef", null);
			port.add(outgoingFlow.detach());
		}
		
		// Move home to the input port
		HomePropertyInfo homeInfo = HomePropertyInfo.get(module);
		// When the module is a site view's home, the site view's home attribute is redirected to
		// the input port id; the default property is handled the same way for its owner.
		if (homeInfo != null)
		{
			if (inputPort == null)
			{
				throw new RuntimeException("The module with id='" + moduleId + "' has not available input ports to be set as home");
			}
			
			homeInfo.getSiteView().addAttribute("home", inputPort.attributeValue("id"));
		}
		
		// Move default to the input port
		DefaultPropertyInfo defaultInfo = DefaultPropertyInfo.get(module);
		if (defaultInfo != null)
		{
			if (inputPort == null)
			{
				throw new RuntimeException("The module with id='" + moduleId + "' has not available input ports to be set as default");
			}
			
			defaultInfo.getOwner().addAttribute("default", inputPort.attributeValue("id"));
		}
		
		// Move customURLName to the input port
		Attribute customURLNameAttribute = module.attribute("customURLName");
		if (customURLNameAttribute != null)
		{
			if (inputPort == null)
			{
				throw new RuntimeException("The module with id='" + moduleId + "' has not available input ports to be set a custom URL name");
			}
			
			// The customURLName attribute itself is moved from the module to the input port,
			// keeping its value.
			inputPort.add(customURLNameAttribute.detach());
		}
	}
}
