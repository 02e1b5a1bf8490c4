/*
 * For each view component in a bag, looks up its type definition and reports a component whose
 * type is unknown. When the type is known but does not allow layout components, every navigation
 * flow found under the component's events is reported, each with a fix that removes that flow.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.List;

import org.dom4j.Element;

public class ViewComponentBagCheck extends AbstractMobileCheck {

    public ViewComponentBagCheck() {
		super("ViewComponents");
	}

	@Override
    protected void doCheck(Element viewComponentBag) {
		for (Element viewComponent : Elements.elements(viewComponentBag)) {
			String vcType = ViewComponentElements.getType(viewComponent);
			Element vcDef = explorer.viewComponentTypes().getDefinition(vcType);
			if (vcDef == null) {
				createProblem(
						DependencyProblem.COMPONENT_DEFINITION,
						"The view component %s belongs to an unrecognized component type: %s",
						viewComponent.attributeValue("name", ""), vcType).add();
			}
			// A definition without canPlaceLayoutComponent defaults to "", so it counts as not
			// allowing layout components. Components of an unknown type are skipped here.
			if (vcDef != null && !("true".equals(vcDef.attributeValue("canPlaceLayoutComponent", "")))) {
				// Matches NavigationFlow elements exactly two levels below the Events child, one
				// element per event.
				List<Element> incorrectFlows = Elements.selectElements(viewComponent, "Events/*/NavigationFlow");
				for (Element incorrectFlow : incorrectFlows) {
					IFix<?> fix = fixFactory.removeElement("Remove the " + incorrectFlow.getName());
					// The removal fix is wrapped with an id('...') XPath expression built from the
					// flow's own id.
					fix = fixFactory.distributed("id('" + FlowElements.getId(incorrectFlow) + "')", fix);
					createProblem(
							StructureProblem.INVALID,
							"The flow %s is not correct. Only Data Flows are allowed.", FlowElements.getName(incorrectFlow))
							.withFix(fix)
							.add();
				}
			}
		}
	}
}
