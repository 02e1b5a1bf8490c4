/*
 * Checks the customURLName attribute on operations, actions, areas, input ports, JumpEvent and
 * SetContextEvent elements, pages and site views, as selected by filterXMLElement. An empty or
 * absent value is ignored. On operations any value is reported as INVALID with a fix that removes
 * the attribute. On the other kinds, helper.isInvalidCustomURLName decides whether an
 * IMPLEMENTATION problem is raised.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.InputPortElements;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;
import com.cyderex.model.webold.elements.SiteViewElements;

import org.dom4j.Element;

public class CustomURLNameCheck extends AbstractWebCheck {

	public boolean filterXMLElement(Element element) {
		if (OperationElements.is(element)
				|| ActionElements.is(element)
				|| AreaElements.is(element)
				|| InputPortElements.is(element)
				|| "JumpEvent".equals(element.getQualifiedName())
				|| PageElements.is(element)
				|| "SetContextEvent".equals(element.getQualifiedName())
				|| SiteViewElements.is(element)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void doCheck(Element element) {
		String customURLName = element.attributeValue("customURLName");
		if (Strings.isNullOrEmpty(customURLName)) {
			return;
		}
		String elementName = InteractionModelElements.getName(element);
		String elementId = element.attributeValue("id");
		if (OperationElements.is(element)) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the unexpected 'customURLName' attribute.", "customURLName");
			// The removal fix is wrapped by fixFactory.distributed with the selector id('<id>'),
			// built from this element's id.
			fix = fixFactory.distributed("id('" + elementId + "')", fix);
			createProblem(
				StructureProblem.INVALID, 
				"The custom URL name %s is invalid.",
				customURLName,
				elementName
			).withFix(fix).add();
		} else if (helper.isInvalidCustomURLName(element)) {
			createProblem(
				WebInteractionProblem.IMPLEMENTATION, 
				"The custom URL name %s is invalid.",
				customURLName
			).add();
		}
	}
}
