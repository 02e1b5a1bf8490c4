/*
 * Validates an AppView element's home and login references: the home must resolve to an element
 * whose ancestor directly under WebModel is this app view, and the login screen must not be
 * protected.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.mobile.elements.ScreenElements;

import org.dom4j.Element;

public class AppViewCheck extends AbstractMobileCheck {

	public AppViewCheck() {
		super("AppView");
	}

	@Override
	protected void doCheck(Element appView) {
		checkHomeElement(appView);
		checkLogin(appView);
	}
	
	private void checkLogin(Element appView) {
		String loginScreenId = appView.attributeValue("login");
		if (Strings.isNullOrEmpty(loginScreenId)) {
			return;
		}
		Element loginScreen = explorer.getById(loginScreenId);
		boolean isProtected = "true".equals(loginScreen.attributeValue("protected"));
		if (isProtected) {
			// The problem is attached to the login screen itself via addTo, not to the app view
			// being checked.
			createProblem(InteractionProblem.INCONSISTENCY, "The login Screen '%s' cannot be protected.", 
					ScreenElements.getName(loginScreen)).
				addTo(loginScreen);
		}
	}	

	private void checkHomeElement(Element appView) {
		String appViewName = InteractionModelElements.getName(appView);
		// Defaults to empty, so a missing home attribute makes the method return early.
		String homeElementId = appView.attributeValue("home", "");
		if (Strings.isNullOrEmpty(homeElementId)) {
			return;
		}
		Optional<Element> homeElement = explorer.getByIdOptional(homeElementId);
		if (!homeElement.isPresent()) {
			// Offers a fix that removes the home attribute whose id resolves to no element.
			IFix<?> fix = fixFactory.removeAttribute("home");
			createProblem(StructureProblem.REFERENCE_INVALID, "Invalid home element '%s' for the app view", 
					homeElementId).
				withFix(fix).
				add();
			return;
		}
		// The XPath selects the home element's ancestor whose parent is WebModel, its top-level
		// container; if that is not this app view, the home lies in another view and is reported
		// as illegal.
		if (!appView.equals(Elements.selectSingleElement(homeElement
				.get(), "ancestor::*[parent::WebModel]"))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL,
					"Invalid home element '%s' for the app view",
					InteractionModelElements.getName(homeElement.get()), appViewName).add();
			return;
		}
	}
}
