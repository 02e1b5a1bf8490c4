/*
 * Base for mobile checks that keep an element's protected flag and its roles attribute consistent,
 * reporting an interaction inconsistency with a fix that would resolve it. Nothing is reported
 * when the web project defines no roles.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.WebProjectElements;

import org.dom4j.Element;

public abstract class AbstractProtectedElementCheck extends AbstractMobileCheck {

	public AbstractProtectedElementCheck(String localName) {
		super(localName);
	}

	protected void checkProtectedElementRoles(Element element) {
		// Any value other than exactly "true", including a missing attribute, counts as
		// unprotected.
		boolean isProtected = "true".equals(element.attributeValue("protected"));
		Iterable<Element> projectRoles = WebProjectElements.getRoles(WebProjectElements.getWebProject(element));
		if (Iterables.isEmpty(projectRoles)) {
			/* Not present or empty */
			return;
		}
		// A protected element needs roles; the offered fix clears protection rather than choosing
		// a role.
		if (isProtected) { 
			if (Strings.isNullOrEmpty(element.attributeValue("roles"))) {
				IFix<?> fix = fixFactory.changeAttribute("Set the screen as non protected", "protected", "false");
				createProblem(InteractionProblem.INCONSISTENCY, "Unspecified role for protected element.").withFix(fix).add();
			}
			return;
		}
		// An unprotected element with roles gets a fix that removes the roles attribute.
		if (!Strings.isNullOrEmpty(element.attributeValue("roles"))) {
			IFix<?> fix = fixFactory.removeAttribute("Remove roles", "roles");
			createProblem(InteractionProblem.INCONSISTENCY, "Unnecessary role specified").withFix(fix).add();
		}
	}
}
