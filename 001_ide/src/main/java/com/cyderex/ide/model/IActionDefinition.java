/*
 * Action definition model: a generic module definition typed by DefinitionTypes.ActionType. It has
 * one input port definition, lists of success and error port definitions with a designated default
 * of each, and a nested enum that classifies the definition.
 */
package com.cyderex.ide.model;

import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DefinitionTypes;

import java.util.List;
import java.util.Map;

public interface IActionDefinition extends IMFElement, IFloatingEventsContainer,
		IGenericModuleDefinition<DefinitionTypes.ActionType>, IOperationContainer, IActionContainer,
		IOMLRealmDefiner, IProtectedElement, ILoginDefinition {

	/**
	 * Each constant pairs a value, which is the key get looks up, with a label. The values must be
	 * distinct, because the map builder below rejects duplicate keys.
	 */
	public enum ActionDefinitionType {

		GENERIC("", "Generic"),
		BPM_SERVICE_TASK("bpmServiceTask", "Service Task"),
		BPM_DISTRIBUTION_POLICY("bpmDistributionPolicy", "Distribution Policy"),
		BPM_CONDITIONAL_EVENT("bpmConditionalEvent", "Conditional Event"),
		BPM_COMPLEX_GATEWAY("bpmComplexGateway", "Complex Gateway");

		public final String value;
		public final String label;

		private ActionDefinitionType(String value, String label) {
			this.value = value;
			this.label = label;
		}

		private static final Map<String, ActionDefinitionType> ACTION_DEFINITION_TYPE_BY_VALUE;
		static {
			// Built once at class initialisation from values(). ImmutableMap.Builder.build throws
			// IllegalArgumentException on a repeated value, which would stop the enum from
			// loading.
			ImmutableMap.Builder<String, ActionDefinitionType> builder = ImmutableMap.builder();
			for (ActionDefinitionType type: values())
				builder.put(type.value, type);
			ACTION_DEFINITION_TYPE_BY_VALUE = builder.build();
		}

		/**
		 * Matches on value only, never on label: get("bpmServiceTask") gives BPM_SERVICE_TASK,
		 * while get("Service Task") gives null, as does any unknown value.
		 */
		public static ActionDefinitionType get(String value) {
			return ACTION_DEFINITION_TYPE_BY_VALUE.get(value);
		}

	}

	String QUALIFIED_NAME = "ActionDefinition";

	String DEFAULT_SUCCESS_PORT_DEFINITION_ATTRIBUTE_NAME = "defaultSuccessPortDefinition";

	String DEFAULT_ERROR_PORT_DEFINITION_ATTRIBUTE_NAME = "defaultErrorPortDefinition";

	String TYPE_ATTRIBUTE_NAME = "type";

	IInputPortDefinition getInputPortDefinition();

	List<ISuccessPortDefinition> getSuccessPortDefinitionList();

	List<IErrorPortDefinition> getErrorPortDefinitionList();

	ISuccessPortDefinition getDefaultSuccessPortDefinition();

	IErrorPortDefinition getDefaultErrorPortDefinition();

	@Override
	boolean isLoginDefinition();

	ActionDefinitionType getActionDefinitionType();
}
