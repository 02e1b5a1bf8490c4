/*
 * Validates layout CustomLocation elements. A missing name is reported on the layout property tab.
 * A named location is checked against the custom locations declared by the page layout file for
 * the element's style. Elements whose style is not among the configured styles are left unchecked.
 * An unknown name is reported with a fix that removes the element.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.layout.LocationInfo;

import java.io.File;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class CustomLocationCheck extends AbstractWebCheck {

	public CustomLocationCheck() {
		super(QName.get("CustomLocation", Constants.LAYOUT_NS));
	}

	@Override
	protected void doCheck(Element checkElem) {
		String name = checkElem.attributeValue("name");
		if (Strings.isNullOrEmpty(name)) {
			createProblem(StructureProblem.MISSING, "The name of the custom location is undefined")
				.propertyTabId(WebMLPropertyGroup.LAYOUT.getId()).add();
			// Returning here avoids looking up a location under a null or empty name.
			return;
		}
		String style = explorer.layoutModel().getStyle(checkElem);
		// When the resolved style is not in the configured set, no page layout lookup is made.
		if (!explorer.styles().getConfigured().contains(style)) {
			return;
		}
		File pageLayoutFile = explorer.layoutModel().getLayoutFile(checkElem, LayoutType.PAGE);
		// Names are collected into a set so the check is a direct lookup; duplicate location names
		// collapse into one.
		Set<String> availableCustomLocationNames = Sets.newHashSet();
		for (LocationInfo locationInfo : explorer.layoutModel().styles().getCustomLocations(pageLayoutFile)) {
			availableCustomLocationNames.add(locationInfo.getName());
		}
		if (!availableCustomLocationNames.contains(name)) {
			IFix<?> fix = fixFactory.removeElement("Remove the invalid custom location");
			createProblem(
				LayoutProblem.LOCATION_INVALID, 
				"The page layout '%s' does not include a custom location named '%s'",
				pageLayoutFile.getName(), 
				name
			).propertyTabId(WebMLPropertyGroup.LAYOUT.getId()).withFix(fix).add();
		}
	}
}
