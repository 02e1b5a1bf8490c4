/*
 * Creates a complete predefined "Change Group Action" definition in the document and returns its
 * id and its three ports. The single create method adds the definition, then an input port, a
 * default success port and a default error port, each with its parameters. It then adds one
 * ChangeGroupUnit component and wires it with three flows: input port to component, component to
 * success port, and component to error port. The input flow binds parameter ids to "component.key"
 * targets, while the outgoing flows bind keys as sources to parameter ids as targets. Every
 * element is created through PTCollections, so ids come from its generateFreeId and
 * registerNewElement.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import org.dom4j.Document;
import org.dom4j.Element;

public final class ChangeRoleActionDefinition extends AbstractPredefinedActionDefinition {

	/**
	 * The action definition id.
	 */
	public final String id;

	/**
	 * The (single) port definition.
	 */
	public final PredefinedPort inputPort;

	/**
	 * The single success port.
	 */
	public final PredefinedPort defaultSuccessPort;

	/**
	 * The single error port.
	 */
	public final PredefinedPort defaultErrorPort;

	/**
	 * The id must be non-empty and all three ports non-null; otherwise IllegalArgumentException or
	 * NullPointerException is thrown.
	 */
	private ChangeRoleActionDefinition( //
			String id, //
			PredefinedPort inputPort, //
			PredefinedPort defaultSuccessPort, //
			PredefinedPort defaultErrorPort //
	) {
		super();
		this.id = checkNotEmpty(id);
		this.inputPort = Preconditions.checkNotNull(inputPort);
		this.defaultSuccessPort = Preconditions.checkNotNull(defaultSuccessPort);
		this.defaultErrorPort = Preconditions.checkNotNull(defaultErrorPort);
	}

	public static ChangeRoleActionDefinition create( //
			Document document, //
			PTCollections data //
	) {

		PredefinedActionDefinitionInfo newActionDefinitionInfo = PredefinedActionDefinitionInfo.createNewActionDefinition("Change Group Action", document, data);

		int x = 0;
		int y = 30;
		
		// The id attribute of the returned element becomes the port id, and PredefinedPort rejects
		// it if it is missing or empty.
		Element inputPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "InputPortDefinition", "ipd", x, y);
		PredefinedPort inputPort = new PredefinedPort(inputPortDefinition.attributeValue("id"));
		// The keys userOid and roleOid are what the input flow below appends to the component id
		// in its binding targets.
		inputPort.addParameter(inputPortDefinition, data, "userOid", "Current User");
		inputPort.addParameter(inputPortDefinition, data, "roleOid", "Selected Role");

		// Success and error ports share x = 0 and are stacked by gapY, so the success port sits at
		// y = 30 and the error port at y = 130.
		x = 0;
		y = 30;
		final int gapY = 100;

		Element defaultSuccessPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "SuccessPortDefinition", "spd", x, y);
		y += gapY;
		defaultSuccessPortDefinition.addAttribute("name", "Default Success Port");
		PredefinedPort defaultSuccessPort = new PredefinedPort(defaultSuccessPortDefinition.attributeValue("id"));
		defaultSuccessPort.addParameter(defaultSuccessPortDefinition, data, "userOid", "Current User");
		defaultSuccessPort.addParameter(defaultSuccessPortDefinition, data, "roleOid", "Chosen Role");
		// Only the success port carries modelElement, so it has three parameters where the error
		// port has two.
		defaultSuccessPort.addParameter(defaultSuccessPortDefinition, data, "modelElement", "Model Element");

		Element defaultErrorPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "ErrorPortDefinition", "epd", x, y);
		y += gapY;
		defaultErrorPortDefinition.addAttribute("name", "Default Error Port");
		PredefinedPort defaultErrorPort = new PredefinedPort(defaultErrorPortDefinition.attributeValue("id"));
		defaultErrorPort.addParameter(defaultErrorPortDefinition, data, "userOid", "Current User");
		defaultErrorPort.addParameter(defaultErrorPortDefinition, data, "roleOid", "Chosen Role");

		// These attributes point the definition at its default ports by the ids read from the port
		// elements.
		newActionDefinitionInfo.actionDefinition.addAttribute("defaultSuccessPortDefinition", defaultSuccessPort.id);
		newActionDefinitionInfo.actionDefinition.addAttribute("defaultErrorPortDefinition", defaultErrorPort.id);

		// The component is placed once, at x = 0 + 150 = 150 and y = 30.
		x = 0;
		y = 30;
		final int gapX = 150;

		Element changeRoleComponent = WebML2IFMLTransformerHelper.markAsNewElement(newActionDefinitionInfo.operationUnits.addElement(PreTransformer.getNewComponentQualifiedName("ChangeGroupUnit")));
		// The component id candidate is the definition id plus "#cgu", e.g. "ad1#cgu"; the
		// registered id is used as the target of the input flow.
		String changeRoleComponentId = data.registerNewElement(changeRoleComponent.addAttribute("id", data.generateFreeId(newActionDefinitionInfo.actionDefinition.attributeValue("id") + "#cgu")));
		changeRoleComponent.addAttribute("name", "Change Role");
		x += gapX;
		GraphNodeLocation.write(changeRoleComponent, x, y);

		// Each input parameter gets a binding from its id to "<componentId>.<key>", e.g.
		// "ad1#cgu.userOid". getParameters reads a HashMap, so binding order is not fixed.
		Element flow = data.addFlow(inputPortDefinition, PreTransformer.FlowType.SUCCESS_FLOW, "sfl");
		flow.addAttribute("to", changeRoleComponentId);
		String flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : inputPort.getParameters()) {
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", portParameter.label + '_' + portParameter.label);
			parameterBinding.addAttribute("source", portParameter.id);
			parameterBinding.addAttribute("target", changeRoleComponentId + '.' + portParameter.key);
		}

		// Bindings are reversed here compared with the input flow: the source is the plain key and
		// the target is the success port parameter's id, one binding for each of the three
		// parameters.
		flow = data.addFlow(changeRoleComponent, PreTransformer.FlowType.SUCCESS_FLOW, "sfl");
		flow.addAttribute("to", defaultSuccessPort.id);
		flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : defaultSuccessPort.getParameters()) {
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", portParameter.label + '_' + portParameter.label);
			parameterBinding.addAttribute("source", portParameter.key);
			parameterBinding.addAttribute("target", portParameter.id);
		}

		// Same pattern as the success flow, but it is an error flow to the error port and has two
		// bindings.
		flow = data.addFlow(changeRoleComponent, PreTransformer.FlowType.ERROR_FLOW, "efl");
		flow.addAttribute("to", defaultErrorPort.id);
		flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : defaultErrorPort.getParameters()) {
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", portParameter.label + '_' + portParameter.label);
			parameterBinding.addAttribute("source", portParameter.key);
			parameterBinding.addAttribute("target", portParameter.id);
		}

		// The id passed on is the value returned when the definition was registered, and the ports
		// carry the parameter maps used for later binding updates.
		return new ChangeRoleActionDefinition( //
				newActionDefinitionInfo.actionDefinitionId, //
				inputPort, //
				defaultSuccessPort, //
				defaultErrorPort);
	}
}
