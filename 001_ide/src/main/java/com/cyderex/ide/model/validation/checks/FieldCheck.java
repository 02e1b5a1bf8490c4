/*
 * Checks a field's flag attributes for consistency, validates the value of a single slot, requires
 * a type, and then runs the inherited attribute-type check. Flags are read as strings defaulting
 * to empty, so only the exact value "true" counts as set; "TRUE" or a missing attribute counts as
 * false.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.FieldElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.List;

import org.dom4j.Element;

/**
 * Checks each instance of the field unit
 */
public class FieldCheck extends AbstractFieldCheck {

	public FieldCheck() {
		super("Field");
	}

	@Override
	protected void doCheck(final Element field) {
		final String fieldName = FieldElements.getName(field);
		final String preloaded = field.attributeValue("preloaded", "");
		final String modifiable = field.attributeValue("modifiable", "");
		final String hidden = field.attributeValue("hidden", "");
		final String type = field.attributeValue("type", "");
		
		final List<Element> slots = Elements.selectElements(field, "Slot");
		
		// Only a field with exactly one Slot child has its value validated; with none or several
		// this step is skipped, and only the first error returned is reported.
		if (slots.size()==1) {
			final String slotValue = slots.get(0).attributeValue("value", "");
			final String slotType = slots.get(0).getName();
			final String slotName = ViewComponentElements.getName(slots.get(0));
			final List<String> error = helper.isValuePatternValid(field, slotValue, slotType, slotName);
			if (!error.isEmpty())
				createProblem(StructureProblem.VALUE_INVALID, error.get(0)).add();
		}
		
		if (!"true".equals(preloaded) && !slots.isEmpty()) {
			createProblem(InteractionProblem.INCONSISTENCY, "The non-preloaded field '%s' does not require a slot", fieldName).add();
		}
		// The rules are independent, so one field can collect several problems. Example:
		// hidden="true" with preloaded and modifiable absent gives both "should be modifiable" and
		// "should be preloaded".
		if (!"true".equals(preloaded) && !"true".equals(modifiable)) {
			createProblem(InteractionProblem.INCONSISTENCY, "The non-preloaded field '%s' should be modifiable", fieldName).add();
		}
		if ("true".equals(hidden) && "true".equals(modifiable)) {
			// This is the only rule with an automatic fix, which sets modifiable to "false".
			IFix<?> fix = fixFactory.changeAttribute("Set the field to not modifiable", "modifiable", "false");
			createProblem(InteractionProblem.INCONSISTENCY, "The hidden field '%s' should not be modifiable", fieldName).withFix(fix).add();
		}
		if ("true".equals(hidden) && !"true".equals(preloaded)) {
			createProblem(InteractionProblem.INCONSISTENCY, "The hidden field '%s' should be preloaded", fieldName).add();
		}
		if (Strings.isNullOrEmpty(type)) {
			createProblem(StructureProblem.MISSING, "The type of the field '%s' is unspecified", fieldName).add();
		}
		
		doCheckFieldAttributeType(field);
	}
}
