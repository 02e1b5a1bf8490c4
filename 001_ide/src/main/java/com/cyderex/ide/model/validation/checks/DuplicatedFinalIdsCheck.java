/*
 * Walks the project element tree depth-first, collecting final ids in one set, and raises a single
 * SUSPECT problem with a fix that removes duplicates as soon as any final id repeats.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.model.elements.MElements;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Element;

/**
 * Checks that no two elements share the same final id.
 */
public class DuplicatedFinalIdsCheck extends AbstractIfmlCheck {
	public DuplicatedFinalIdsCheck() {
		super("WebProject");
	}
	
	@Override
	protected void doCheck(Element element) {
		Set<String> finalIds = new HashSet<>();
		if (DuplicatedFinalIdsCheck.processElement(element, finalIds)) {
			createProblem(InteractionProblem.SUSPECT, "Some elements have duplicated final ids.").withFix(fixFactory.removeIdsDuplication()).add();
		}
	}

	/**
	 * Returns true at the first repeated final id, which stops the whole walk. Elements with no id
	 * attribute or an empty final id add nothing, but their children are still visited. Example:
	 * two elements with final id "a" give true on the second one.
	 */
	private static boolean processElement(Element element, Set<String> finalIds) {
		if (!(Strings.isNullOrEmpty(element.attributeValue("id")))) {
			// The element has a regular id: looking for duplicated final ids
			String finalId = MElements.getFinalId(element);
			if (!Strings.isNullOrEmpty(finalId)) {
				if (finalIds.contains(finalId)) {
					return true;
				} else {
					finalIds.add(finalId);
				}
			}
		}
		for (Element child : Elements.elements(element)) {
			if (processElement(child, finalIds)) {
				return true;
			}
		}
		return false;
	}
}
