package com.cyderex.model.elements;

import org.dom4j.Element;

/**
 * Queries over chain component elements: the actions, modules, floating events, ports and port
 * definitions that flows chain together.
 */
public class ChainComponentElements extends MElements {

	protected ChainComponentElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Action", "Module", "JumpEvent", "LandingEvent", "SetContextEvent", "GenericSystemEvent",
				"PluginEvent", "InputPort", "OutputPort", "InputPortDefinition", "OutputPortDefinition", "SuccessPortDefinition",
				"ErrorPortDefinition");
	}

	/** True for chain components placed on a side of their owner (the ports of a module). */
	public static boolean isSidePlaceable(Element element) {
		return isNamed(element, "InputPort", "OutputPort");
	}
}
