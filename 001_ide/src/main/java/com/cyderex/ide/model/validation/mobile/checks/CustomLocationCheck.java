/*
 * Validates each layout-namespace CustomLocation element against the screen layout it belongs to.
 * It first requires a non-empty name. It then skips elements whose style is not among the
 * configured styles. Otherwise it gathers the custom location names that the style offers for the
 * element's screen layout file, and it reports a name outside that set with a fix that removes the
 * element.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.layout.LocationInfo;

import java.io.File;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A check for the {@link Constants#LAYOUT_NS}/<code>CustomLocation</code>.
 * {@link IFix}s are provided.
 */
public class CustomLocationCheck extends AbstractMobileCheck {

	public CustomLocationCheck() {
		super(QName.get("CustomLocation", Constants.LAYOUT_NS));
	}

	@Override
	protected void doCheck(Element checkElem) {
		String name = checkElem.attributeValue("name");
		if (Strings.isNullOrEmpty(name)) {
			createProblem(StructureProblem.MISSING, "The name of the custom location is undefined")
					.propertyTabId(WebMLPropertyGroup.LAYOUT.getId()).add();
			// Without a name there is nothing to look up, so the layout checks are skipped and
			// only the missing-name problem is reported.
			return;
		}
		String style = explorer.layoutModel().getStyle(checkElem);
		if (!explorer.styles().getConfigured().contains(style)) {
			// style not configured, skip the check
			return;
		}
		File pageLayoutFile = explorer.layoutModel().getLayoutFile(checkElem, LayoutType.SCREEN);
		// Held in a set, so duplicate locations in the layout collapse into one entry and the
		// lookup below is an exact, case-sensitive string match.
		Set<String> availableCustomLocationNames = Sets.newHashSet();
		for (LocationInfo locationInfo : explorer.layoutModel().styles()
				.getCustomLocations(pageLayoutFile)) {
			availableCustomLocationNames.add(locationInfo.getName());
		}
		if (!availableCustomLocationNames.contains(name)) {
			IFix<?> fix = fixFactory.removeElement("Remove the invalid custom location");
			createProblem(LayoutProblem.LOCATION_INVALID,
					"The screen layout '%s' does not include a custom location named '%s'",
					pageLayoutFile, name).propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
					.withFix(fix).add();
		}

	}

}
