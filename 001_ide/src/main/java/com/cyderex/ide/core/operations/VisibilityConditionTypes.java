/*
 * Enumerates eight layout condition kinds: visibility on grids, cells, components, attributes,
 * fields and events, plus disable on fields and events. Each constant derives the attribute names,
 * XPath key names, conditional element name and label used for it from an id and a state.
 * VariableUpdateStrategy iterates the constants to find references to a variable. The static
 * checks report whether an element is itself a condition element and whether an element carries
 * any condition.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalComponentVisibility;
import com.cyderex.ide.model.IConditionalEventDisable;
import com.cyderex.ide.model.IConditionalEventVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutType;

import org.apache.commons.lang.StringUtils;

/**
 * Qualifies all the conditional visibility types.
 */
public class VisibilityConditionTypes {

	public enum Type {
		/**
		 * Arguments: layout type, condition type, public type, id, state, and a qualifier that
		 * replaces the label prefix when non-empty.
		 */
		GRID(LayoutType.GRID, ConditionType.VISIBILITY,
				IConditionalGridVisibility.class, "grid", "Visibility", null),
		CELL(LayoutType.CELL, ConditionType.VISIBILITY,
				IConditionalCellVisibility.class, "cell", "Visibility", null),
		COMPONENT(LayoutType.COMPONENT, ConditionType.VISIBILITY,
				IConditionalComponentVisibility.class, "component", "Visibility", "Component"),
		ATTRIBUTE(LayoutType.ATTRIBUTE, ConditionType.VISIBILITY,
				IConditionalAttributeVisibility.class, "attribute", "Visibility", null),
		FIELD(LayoutType.FIELD, ConditionType.VISIBILITY,
				IConditionalFieldVisibility.class, "field", "Visibility", null),
		FIELD_DISABLE(LayoutType.FIELD, ConditionType.DISABLE,
				IConditionalFieldDisable.class, "field", "Disable", null),
		EVENT(LayoutType.EVENT, ConditionType.VISIBILITY,
				IConditionalEventVisibility.class, "event", "Visibility", "Event"),					
		EVENT_DISABLE(LayoutType.EVENT, ConditionType.DISABLE,
			IConditionalEventDisable.class, "event", "Disable", "Event");
		
		public final Class<? extends IMFElement> publicType;
		public final LayoutType layoutType;
		public final ConditionType conditionType;
		public final String id;
		public final String attrName;
		public final String attrNameVariable;
		public final String label;
		public final String xpathKeyName;
		public final String xpathKeyNameVariable;
		public final String conditionalElementName;
		public final String state;

		/**
		 * Key names for conditional elements regardless of type, not bound to any single constant.
		 */
		public static final String CONDITIONAL_XPATH_KEY_NAME = "conditionalElementsByCondition";
		public static final String CONDITIONAL_VARIABLE_XPATH_KEY_NAME = "conditionalElementsByConditionVariable";
		
		private Type(LayoutType layoutType, ConditionType conditionType, Class<? extends IMFElement> publicType, String id,
				String state, String qualifier) {
			this.layoutType = layoutType;
			this.conditionType = conditionType;
			this.id = id;
			this.publicType = publicType;
			this.state = state;

			// Example for FIELD_DISABLE (id "field", state "Disable"): attrName
			// "layout:fieldDisableCondition", attrNameVariable
			// "layout:fieldDisableConditionVariable", label "Field Disable Cond.", xpathKeyName
			// "elementsByFieldDisableCondition", conditionalElementName
			// "layout:ConditionalFieldDisable".
			String fullState = id + state;
			attrName = "layout:" + fullState + "Condition";
			attrNameVariable = attrName + "Variable";
			String capitalize = StringUtils.capitalize(id);
			// A null or empty qualifier falls back to the capitalized id.
			String qualifierPrefix = Strings.isNullOrEmpty(qualifier)? capitalize : qualifier;
			label = qualifierPrefix + ' ' + state + " Cond.";
			xpathKeyName = "elementsBy" + capitalize + state
					+ "Condition";
			xpathKeyNameVariable = xpathKeyName + "Variable";
			conditionalElementName = "layout:Conditional" + capitalize
					+ state;
		}
		
		/**
		 * Anything that is not an IWebMLElement returns false at once; otherwise its public type
		 * is compared by identity with each constant's type.
		 */
		public static final boolean isConditionalVisibility(
				final IMFElement element) {
			if (!(element instanceof IWebMLElement)) {
				return false;
			}
			for (Type type : values()) {
				if (type.publicType == element.getPublicType()) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * @param element
	 * @return true if the current {@code element} has some conditions that
	 *         dictate its visibility.
	 */
	public static boolean hasDefinedVisibilityConditions(
			final IMFElement element) {
		// A null element has no conditions.
		if (element == null) {
			return false;
		}
		for (Type type : Type.values()) {
			// An empty attribute value counts as no condition; for each type, both the plain and
			// the variable attribute are checked.
			if (!element.valueOf(
					"@" + type.attrName).equals("")) {
				return true;
			}
			if (!element.valueOf(
					"@" + type.attrNameVariable).equals("")) {
				return true;
			}
			// A child conditional element, such as layout:ConditionalGridVisibility, also counts;
			// the first hit of any kind returns true.
			if (element.selectSingleElement(
					type.conditionalElementName) != null) {
				return true;
			}
		}
		return false;
	}
}
