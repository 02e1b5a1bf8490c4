/*
 * Reports FEATURE_REMOVED on web models, site views, pages and areas that still hold
 * LinkedResource elements, and points the user at the layout property tab. No fix is offered.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class LinkedResourcesCheck extends AbstractWebCheck {
	public LinkedResourcesCheck() {
		super(ImmutableSet.of(QName.get("WebModel"), QName.get("SiteView"), QName.get("Page"), QName.get("Area")));
	}

	protected void doCheck(Element genericElement) {
		List<Element> linkedResource = Elements.selectElements(genericElement, "LinkedResource");
		// One problem is raised per checked element, however many LinkedResource elements are
		// found under it.
		if (!linkedResource.isEmpty()) {
			createProblem(StructureProblem.FEATURE_REMOVED, "Old resources found on the element. Starting with version 7.2 they no longer work and should be migrated to a Style Project.")
			.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
			.add();
		}
	}
}
