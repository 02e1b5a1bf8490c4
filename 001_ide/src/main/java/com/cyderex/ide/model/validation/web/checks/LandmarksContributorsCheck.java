/*
 * Checks the space-separated landmarks attribute of areas, site views and hybrid module
 * definitions against the landmark contributors the model reports as their children. The realm
 * comes from the element's own name when it is a definer element, and otherwise from its enclosing
 * realm; only the IFML realm yields expected ids. Valid ids keep their stored order and missing
 * ones are appended in sorted order. Any difference from the stored value raises a problem whose
 * fix writes the rebuilt list.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ModelRealm;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.webold.elements.SiteViewElements;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class LandmarksContributorsCheck extends AbstractWebCheck {
	public LandmarksContributorsCheck() {
	}

	public boolean filterXMLElement(Element element) {
		if (AreaElements.is(element)) {
			return true;
		}

		if (SiteViewElements.is(element)) {
			return true;
		}

		if (HybridModuleDefinitionElements.is(element)) {
			return true;
		}

		return false;
	}

	protected void doCheck(Element element) {
		List<String> checkdIds = Lists.newArrayList();
		ModelRealm modelRealm;
		if(ModelRealm.isDefinerElement(element.getName())) {
			modelRealm = ModelRealm.forDefinerElement(element.getName());
		} else {
			modelRealm = MElements.getEnclosingModelRealm( element );
		}
		if (modelRealm == ModelRealm.IFML) {
			for (Element e : explorer.intModel().getChildLandmarkContributors(element)) {
				checkdIds.add(e.attributeValue("id"));
			}
		}
		
		String oldValue = element.attributeValue("landmarks", "").trim();
		List<String> newLandmarkIds = Lists.newArrayList();
		for (String idRef : Splitter.on(' ').omitEmptyStrings().split(oldValue)) {
			// remove succeeds only for an expected id not yet consumed, so unknown ids and
			// duplicates are dropped. For example, expected [a, b, c] and value "c x c" keep "c",
			// then append the leftover [a, b] to give "c a b".
			if (checkdIds.remove(idRef)) {
				newLandmarkIds.add(idRef);
			}
		}

		if (!checkdIds.isEmpty()) {
			Collections.sort(checkdIds);
			newLandmarkIds.addAll(checkdIds);
		}

		String newValue = Joiner.on(' ').join(newLandmarkIds);
		
		// Outside IFML no ids are expected, so any non-empty value is reported and the fix clears
		// it. Extra inner spaces such as "a  b" also count as a difference, because the rebuilt
		// value is "a b".
		if (!oldValue.equals(newValue) ) {
			IFix<?> fix = fixFactory.changeAttribute("Fix the landmark references", 
					"landmarks", StringUtils.join(newLandmarkIds, " "));
			createProblem(StructureProblem.INVALID,
					"Invalid or incomplete sequence of landmark identifiers %s for the element %s",
					oldValue, MElements.getName(element)).withFix(fix).add();
		}
	}
}
