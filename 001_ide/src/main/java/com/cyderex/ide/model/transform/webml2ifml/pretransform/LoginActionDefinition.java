/*
 * Builds, inside a dom4j document, a predefined login action definition with a Login component, an
 * optional Is-Not-Null component, and the ports and flows that connect them. Configuration first
 * inspects an existing master login component's child flows to decide whether a generic success
 * port and an internal error port are needed. create then reads those two flags at every branch:
 * it adds port definitions, components, control flows with parameter bindings, and data flows. It
 * registers every generated id with the shared PTCollections and returns an immutable record of
 * the resulting port handles.
 */
package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Immutable result of create: the action definition id, its Configuration and one PredefinedPort
 * handle per port definition that was added.
 */
public final class LoginActionDefinition extends AbstractPredefinedActionDefinition {
	
	/**
	 * Two flags that decide which optional ports and components create builds. Equality and
	 * hashing both rely on a small integer code derived from the flags.
	 */
	public final static class Configuration {
		
		public final boolean requiresInternalErrorPort;
		public final boolean requiresGenericSuccessPort;
		
		private final int fHashCode;
		
		private Configuration(boolean requiresInternalErrorPort, boolean requiresGenericSuccessPort) {
			this.requiresInternalErrorPort = requiresInternalErrorPort;
			this.requiresGenericSuccessPort = requiresGenericSuccessPort;
			// Bit 1 marks the internal error port and bit 2 the generic success port, so the four
			// flag combinations map to 0..3, with both set giving 3. Each combination gets a
			// distinct code, which is what lets equals compare the code alone.
			fHashCode = (requiresInternalErrorPort ? 1 : 0) + (requiresGenericSuccessPort ? 2 : 0);
		}
		
		/**
		 * Scans only the direct children of the given component. Any success flow turns on the
		 * generic success port, but an error flow counts only when its code attribute is exactly
		 * "Internal Error". With no children both flags stay false.
		 */
		public static Configuration get(@Nonnull Element masterLoginComponent) {
			assert masterLoginComponent != null;
			boolean requiresInternalErrorPort = false;
			boolean requiresGenericSuccessPort = false;
			for (Element child : Elements.elements(masterLoginComponent)) {
				FlowType flowType = FlowType.getByQualifiedName(child.getQualifiedName());
				if (flowType == FlowType.SUCCESS_FLOW) {
					requiresGenericSuccessPort = true;
				} else if (flowType == FlowType.ERROR_FLOW && "Internal Error".equals(child.attributeValue("code"))) {
					requiresInternalErrorPort = true;
				}
				// Once both flags are true no later child can change the result, so the scan stops
				// early.
				if (requiresInternalErrorPort && requiresGenericSuccessPort) break;
			}
			return new Configuration(requiresInternalErrorPort, requiresGenericSuccessPort);
		}
		
		@Override
		public int hashCode() {
			return fHashCode;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Comparing codes is equivalent to comparing both flags, because the code encodes them
			// one to one.
			if (obj instanceof Configuration && ((Configuration)obj).fHashCode == fHashCode) {
				return true;
			} else {
				return false;
			}
		}
		
	}

	/**
	 * Id of the generated action definition element, taken from actionDefinitionId in create.
	 */
	@Nonnull
	public final String id;
	
	@Nonnull
	public final Configuration configuration;
	
    @Nonnull
    public final PredefinedPort inputPort;
    
    @Nonnull
    public final PredefinedPort successPortWithModelElement;
    
    /**
     * Null exactly when configuration.requiresGenericSuccessPort is false.
     */
    @Nullable
    public final PredefinedPort genericSuccessPort;
    
    @Nonnull
    public final PredefinedPort defaultErrorPort;
    
    /**
     * Null exactly when configuration.requiresInternalErrorPort is false.
     */
    @Nullable
    public final PredefinedPort internalErrorPort;
	
	
	private LoginActionDefinition(String id, PredefinedPort inputPort, PredefinedPort successPortWithModelElement, @Nullable PredefinedPort genericSuccessPort,
			PredefinedPort defaultErrorPort, @Nullable PredefinedPort internalErrorPort, @Nonnull Configuration configuration) {
		this.id = checkNotEmpty(id);
		// Required ports and the configuration are null-checked here, so a missing one fails with
		// NullPointerException at construction. The two optional ports are stored as given.
		this.inputPort = Preconditions.checkNotNull(inputPort);
		this.successPortWithModelElement = Preconditions.checkNotNull(successPortWithModelElement);
		this.genericSuccessPort = genericSuccessPort;
		this.defaultErrorPort = Preconditions.checkNotNull(defaultErrorPort);
		this.internalErrorPort = internalErrorPort;
		this.configuration = Preconditions.checkNotNull(configuration);
	}
	
	/**
	 * All port definitions are created before any component or flow, because the flows refer to
	 * port ids and port parameter ids. A null or empty name fails with IllegalArgumentException
	 * before anything is added to the document.
	 */
	public static LoginActionDefinition create(Document document, PTCollections data, Configuration configuration, String name) {
		int outputPortDefinitionY, gapX, gapY, x;
		
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		// action definition
        PredefinedActionDefinitionInfo newActionDefinitionInfo = PredefinedActionDefinitionInfo.createNewActionDefinition(name, document, data);
        
        // input port
        Element inputPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "InputPortDefinition", "ipd", 0, 30);
        // The port handle takes the id that addPortDefinition wrote on the new element. Each later
        // addParameter call both adds the parameter to the element and records it on the handle
        // for the binding loops below.
        PredefinedPort inputPort = new PredefinedPort(inputPortDefinition.attributeValue("id"));
        inputPort.addParameter(inputPortDefinition, data, "username", "Username");
        inputPort.addParameter(inputPortDefinition, data, "password", "Password");
        inputPort.addParameter(inputPortDefinition, data, "rememberCredentials", "Remember Credentials (Persistent Cookie)");
        
        // Output ports are stacked vertically 100 apart, starting at y 30. With both optional
        // ports present they land at 30, 130, 230 and 330, and the counter ends at 430.
        outputPortDefinitionY = 30; gapY = 100;
        // success port definition with model element
        PredefinedPort successPortWithModelElement;
        Element successPortDefinitionWithModelElement = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "SuccessPortDefinition", "spd", 0, outputPortDefinitionY);
        outputPortDefinitionY += gapY;
        successPortDefinitionWithModelElement.addAttribute("name", "Success Port with Model Element");
        successPortWithModelElement = new PredefinedPort(successPortDefinitionWithModelElement.attributeValue("id"));
        successPortWithModelElement.addParameter(successPortDefinitionWithModelElement, data, "modelElement", "ModelElement");
        successPortWithModelElement.addParameter(successPortDefinitionWithModelElement, data, "username", "Username");
        successPortWithModelElement.addParameter(successPortDefinitionWithModelElement, data, "password", "Password");
        
        // generic success port
        PredefinedPort genericSuccessPort;
        if (configuration.requiresGenericSuccessPort) {
        	Element genericSuccessPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "SuccessPortDefinition", "spd", 0, outputPortDefinitionY);
        	outputPortDefinitionY += gapY;
        	genericSuccessPortDefinition.addAttribute("name", "Generic Success Port");
            genericSuccessPort = new PredefinedPort(genericSuccessPortDefinition.attributeValue("id"));
            genericSuccessPort.addParameter(genericSuccessPortDefinition, data, "username", "Username");
            genericSuccessPort.addParameter(genericSuccessPortDefinition, data, "password", "Password");
            
        } else {
        	genericSuccessPort = null;
        }
        
        // default error port
        Element defaultErrorPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "ErrorPortDefinition", "epd", 0, outputPortDefinitionY);
        outputPortDefinitionY += gapY;
        defaultErrorPortDefinition.addAttribute("name", "Default Error Port");
        PredefinedPort defaultErrorPort = new PredefinedPort(defaultErrorPortDefinition.attributeValue("id"));
        defaultErrorPort.addParameter(defaultErrorPortDefinition, data, "errorMessage", "Error Message");
        defaultErrorPort.addParameter(defaultErrorPortDefinition, data, "username", "Username");
        defaultErrorPort.addParameter(defaultErrorPortDefinition, data, "password", "Password");
        
        // internal error
        PredefinedPort internalErrorPort;
        if (configuration.requiresInternalErrorPort) {
        	Element internalErrorPortDefinition = data.addPortDefinition(newActionDefinitionInfo.actionDefinition, "ErrorPortDefinition", "epd", 0, outputPortDefinitionY);
        	outputPortDefinitionY += gapY;
        	internalErrorPortDefinition.addAttribute("name", "Internal Error Port");
        	internalErrorPort = new PredefinedPort(internalErrorPortDefinition.attributeValue("id"));
        	internalErrorPort.addParameter(internalErrorPortDefinition, data, "exception", "Exception");
        	internalErrorPort.addParameter(internalErrorPortDefinition, data, "errorMessage", "Error Message");
        	internalErrorPort.addParameter(internalErrorPortDefinition, data, "username", "Username");
        	internalErrorPort.addParameter(internalErrorPortDefinition, data, "password", "Password");
        } else {
        	internalErrorPort = null;
        }
        
        // updates
        newActionDefinitionInfo.actionDefinition.addAttribute("defaultSuccessPortDefinition", successPortWithModelElement.id);
        newActionDefinitionInfo.actionDefinition.addAttribute("defaultErrorPortDefinition", defaultErrorPort.id);
        // Moves the input port to the y of the last output port while keeping its x. For example,
        // with no optional ports the counter ends at 230, so the input port is written at y 130.
        GraphNodeLocation.write(inputPortDefinition, GraphNodeLocation.readUnchecked(inputPortDefinition).x, outputPortDefinitionY - gapY);
        
        // login unit is always there
		x = 0; gapX = 150;
		// Components are laid out left to right 150 apart, so Login sits at x 150. The
		// pre-increment in x += gapX means the Is-Not-Null component, when present, sits at x 300.
		Element loginComponent = WebML2IFMLTransformerHelper.markAsNewElement(newActionDefinitionInfo.operationUnits.addElement(PreTransformer.getNewComponentQualifiedName("LoginUnit")));
		// The component id is built from the action definition id plus a suffix, made free by
		// generateFreeId and registered so that later generated ids avoid it.
		String loginComponentId = data.registerNewElement(loginComponent.addAttribute("id", data.generateFreeId(newActionDefinitionInfo.actionDefinition.attributeValue("id") + "#lgu")));
		loginComponent.addAttribute("name", "Login");
		GraphNodeLocation.write(loginComponent, x += gapX, 30);
		
		// "is not null" unit is required only if some generic-success flow was implemented
		Element isNotNullComponent;
        String isNotNullComponentId;
        // Both locals stay null without a generic success port; every later use is guarded by the
        // same flag.
        if (configuration.requiresGenericSuccessPort) {
        	isNotNullComponent = WebML2IFMLTransformerHelper.markAsNewElement(newActionDefinitionInfo.operationUnits.addElement(PreTransformer.getNewComponentQualifiedName("IsNotNullUnit")));
        	isNotNullComponentId = data.registerNewElement(isNotNullComponent.addAttribute("id", data.generateFreeId(newActionDefinitionInfo.actionDefinition.attributeValue("id") + "#inn")));
        	isNotNullComponent.addAttribute("name", "Model Element Is Not Null");
        	GraphNodeLocation.write(isNotNullComponent, x += gapX, 30);
        } else {
        	isNotNullComponent = null;
        	isNotNullComponentId = null;
        }
		
        // INPUT-PORT → LOGIN
		Element flow = data.addFlow(inputPortDefinition, FlowType.SUCCESS_FLOW, "sfl");
		flow.addAttribute("to", loginComponentId);
		String flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : inputPort.getParameters()) {
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			// Binding names repeat the label on both sides, e.g. "Username_Username".
			parameterBinding.addAttribute("name", portParameter.label + "_" + portParameter.label);
			parameterBinding.addAttribute("source", portParameter.id);
			parameterBinding.addAttribute("target", loginComponentId + '.' + portParameter.key);
		}
			
		// With a generic success port, Login's modelElement output is routed through Is-Not-Null's
		// switch input, so a null result can branch separately. Otherwise it goes straight into
		// the success port's modelElement parameter.
		if (configuration.requiresGenericSuccessPort) {
			// LOGIN → IS NOT NULL
			flow = data.addFlow(loginComponent, FlowType.SUCCESS_FLOW, "sfl");
			flow.addAttribute("to", isNotNullComponentId);
			flowId = flow.attributeValue("id");
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", "Model Element_Input");
			parameterBinding.addAttribute("source", "modelElement");
			parameterBinding.addAttribute("target", isNotNullComponentId + '.' + "switch");
			
		} else {
			
			// LOGIN → SUCCESS-PORT-WITH-MODEL-ELEMENT
			flow = data.addFlow(loginComponent, FlowType.SUCCESS_FLOW, "sfl");
			flow.addAttribute("to", successPortWithModelElement.id);
			flowId = flow.attributeValue("id");
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", "Model Element_ModelElement");
			parameterBinding.addAttribute("source", "modelElement");
			// Refers to the modelElement parameter added to this port during port construction
			// above.
			parameterBinding.addAttribute("target", successPortWithModelElement.getParameter("modelElement").id);
		}
		
		// LOGIN → ERROR-PORT
		flow = data.addFlow(loginComponent, FlowType.ERROR_FLOW, "efl");
		flow.addAttribute("to", defaultErrorPort.id);
		flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : defaultErrorPort.getParameters()) {
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", portParameter.label + "_" + portParameter.label);
			parameterBinding.addAttribute("source", portParameter.key);
			parameterBinding.addAttribute("target", portParameter.id);
		}
		
		// LOGIN → INTERNAL ERROR
		if (configuration.requiresInternalErrorPort) {
			flow =data.addFlow(loginComponent, FlowType.ERROR_FLOW, "efl");
			flow.addAttribute("to", internalErrorPort.id);
			// This code matches the one Configuration.get looks for when deciding whether an
			// internal error port is required.
			flow.addAttribute("code", "Internal Error");
			flowId = flow.attributeValue("id");
			// Binds exception, errorMessage, username and password from Login outputs of the same
			// keys.
			for (PortDefinitionParameter portParameter : internalErrorPort.getParameters()) {
				Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
				data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
				parameterBinding.addAttribute("name", portParameter.label + "_" + portParameter.label);
				parameterBinding.addAttribute("source", portParameter.key);
				parameterBinding.addAttribute("target", portParameter.id);
			}
		}
		
		// Is-Not-Null's ordinary success path forwards the switch value as the model element.
		if (configuration.requiresGenericSuccessPort) {
			// IS NOT NULL → SUCCESS WITH MODEL ELEMENT
			flow = data.addFlow(isNotNullComponent, FlowType.SUCCESS_FLOW, "sfl");
			flow.addAttribute("to", successPortWithModelElement.id);
			flowId = flow.attributeValue("id");
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", "Input Value_ModelElement");
			parameterBinding.addAttribute("source", "switch");
			parameterBinding.addAttribute("target", successPortWithModelElement.getParameter("modelElement").id);
		}
		
		if (configuration.requiresGenericSuccessPort) {
			// IS NOT NULL → GENERIC SUCCESS PORT
			String GENERIC_SUCCESS_EMPTY_FLOW_CODE = "<EMPTY>";
			// This second success flow carries the "<EMPTY>" code and no parameter bindings. The
			// generic success port receives username and password only through the data flow from
			// the input port added further down.
			flow = data.addFlow(isNotNullComponent, FlowType.SUCCESS_FLOW, "efl");
			flow.addAttribute("to", genericSuccessPort.id);
			flow.addAttribute("code", GENERIC_SUCCESS_EMPTY_FLOW_CODE);
		}
		
		// INPUT PORT → SUCCESS WITH MODEL ELEMENT
		flow = data.addFlow(inputPortDefinition, FlowType.DATA_FLOW, "dfl");
		flow.addAttribute("to", successPortWithModelElement.id);
		flowId = flow.attributeValue("id");
		for (PortDefinitionParameter portParameter : successPortWithModelElement.getParameters()) {
			if ("modelElement".equals(portParameter.key)) continue;
			Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
			data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
			parameterBinding.addAttribute("name", portParameter.label + "_" + portParameter.label);
			parameterBinding.addAttribute("source", inputPort.getParameter(portParameter.key).id);
			parameterBinding.addAttribute("target", portParameter.id);
		}
		
		// INPUT PORT → GENERIC SUCCESS PORT
		if (configuration.requiresGenericSuccessPort) {
			flow = data.addFlow(inputPortDefinition, FlowType.DATA_FLOW, "dfl");
			flow.addAttribute("to", genericSuccessPort.id);
			flowId = flow.attributeValue("id");
			// The generic success port has only username and password, and both exist on the input
			// port, so every lookup resolves.
			for (PortDefinitionParameter portParameter : genericSuccessPort.getParameters()) {
				Element parameterBinding = WebML2IFMLTransformerHelper.markAsNewElement(flow.addElement("ParameterBinding"));
				data.registerNewElement(parameterBinding.addAttribute("id", data.generateFreeId(flowId + "#par")));
				parameterBinding.addAttribute("name", portParameter.label + "_" + portParameter.label);
				parameterBinding.addAttribute("source", inputPort.getParameter(portParameter.key).id);
				parameterBinding.addAttribute("target", portParameter.id);
			}
		}
        
		// Ports absent from the configuration are passed as null and stay null in the returned
		// definition.
		return new LoginActionDefinition(newActionDefinitionInfo.actionDefinitionId, inputPort, successPortWithModelElement, genericSuccessPort, defaultErrorPort, internalErrorPort, configuration);
	}
	
}
