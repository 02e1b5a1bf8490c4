/*
 * Checks the home attribute of a SiteView. An absent or empty home passes. An id that resolves to
 * no element is reported with a fix removing the attribute, and an element found outside this site
 * view is reported without a fix.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.InteractionModelElements;

import org.dom4j.Element;

public class SiteViewCheck extends AbstractWebCheck {
	
	public SiteViewCheck() {
		super("SiteView");
	}

	@Override
	protected void doCheck(Element siteView) {
		final String name = InteractionModelElements.getName(siteView);		
		checkHome(siteView, name);
	}
	
	private void checkHome(Element siteView, final String name) {
		final String homeElementId = siteView.attributeValue("home", ""); 
		if (Strings.isNullOrEmpty(homeElementId)) {
			return;
		}
		final Optional<Element> homeElement = explorer.getByIdOptional(homeElementId);
		if (!homeElement.isPresent()) {
			IFix<?> fix = fixFactory.removeAttribute("home");
			createProblem(StructureProblem.REFERENCE_MISSING, "Invalid home element %s for the site view", name)
				.withFix(fix).add();
			return;
		}
		// The ancestor that is a direct child of WebModel must be this site view; a home page
		// inside another site view yields a different ancestor and a REFERENCE_ILLEGAL problem.
		final Element ancestor = Elements.selectSingleElement(homeElement.get(), "ancestor::*[parent::WebModel]");
		if (!siteView.equals(ancestor)) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "Invalid home element '%s' for the site view '%s'", InteractionModelElements.getName(homeElement.get()), name).add();
			return;
		}
	}
}
