/*
 * Checks selection and multi-selection fields for a missing type and an invalid slot value, then
 * runs the base class's field attribute type check on them.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.FieldElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class SelectionFieldCheck extends AbstractFieldCheck {
	
	/**
	 * The element names handed to the base class, so only these two field kinds reach doCheck.
	 */
	private static final Set<QName> QNAMES = Collections.unmodifiableSet(
			toQNames("SelectionField", "MultiSelectionField"));

	public SelectionFieldCheck() {
		super(QNAMES);
	}

	/**
	 * Do checks over selection fields.
	 * 
	 * @param selField
	 *            the element to be checked.
	 */
	@Override
	protected void doCheck(Element selField) {
		String selFieldName = FieldElements.getName(selField);
		String selFieldType = selField.attributeValue("type", "");
		
		// A missing type is reported, but the remaining checks still run.
		if (Strings.isNullOrEmpty(selFieldType)) {
			createProblem(
					StructureProblem.MISSING,
					"The type of the %s '%s' is unspecified",
					selField.getName(),
					selFieldName)
					.add();
		}

		List<Element> slots = Elements.selectElements(selField, "Slot");
		// The value pattern is validated only when the field has exactly one Slot child; with none
		// or several, nothing is checked. Only the first error message returned is reported.
		if (slots.size() == 1) {
			String slotValue = slots.get(0).attributeValue("value", "");
			String slotType = slots.get(0).getName();
			String slotName = ViewComponentElements.getName(slots.get(0));
			List<String> error = helper.isValuePatternValid(selField, slotValue, slotType, slotName);
			if (!error.isEmpty()) {
				createProblem(StructureProblem.VALUE_INVALID, error.get(0)).add();
			}
		}

		doCheckFieldAttributeType(selField);
	}
}
