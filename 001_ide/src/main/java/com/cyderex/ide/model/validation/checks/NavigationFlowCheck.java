/*
 * Reports navigation flows that leave an output port of a module whose port definition has no
 * incoming navigation flow. The flow's source port and its parent module are resolved, and the
 * module's definition then decides the case. A content module definition is always checked; any
 * other definition is checked only when it names a content page. Each reported flow gets a
 * REFERENCE_ILLEGAL problem with a fix that removes the flow.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ContentModuleDefinitionElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.PortDefinitionElements;

import org.dom4j.Element;

public class NavigationFlowCheck extends AbstractIfmlCheck {
	
	public NavigationFlowCheck() {
		super("NavigationFlow");
	}

	/**
	 * Checks that a navigation flow leaving a module port refers to a port definition having an
	 * incoming navigation flow.
	 * 
	 * @param navFlow
	 *            the navigation flow to be checked.
	 */
	@Override
	protected void doCheck(Element navFlow) {
		
		String navFlowName = FlowElements.getName(navFlow);
		
		// Flows whose source element does not sit directly under a module are not checked.
		if (ModuleElements.is(FlowElements.getSource(navFlow).getParent())) {
			Element modulePort = FlowElements.getSource(navFlow);
			Element module = FlowElements.getSource(navFlow).getParent();	
			String moduleName = ModuleElements.getName(module);
			
			String moduleDefId = module.attributeValue("definition", "");
			
			Optional<Element> moduleDef = explorer.getByIdOptional(moduleDefId);
			// A module whose definition cannot be found reports nothing.
			if (moduleDef.isPresent()) {
				if (ContentModuleDefinitionElements.is(moduleDef.get())) {
					Element modulePortDefinition = explorer.getById(modulePort.attributeValue("definition", ""));
					// The port definition is reached through the port's own definition attribute.
					// It counts as valid as soon as it has at least one incoming navigation flow.
					if (Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(modulePortDefinition, FlowType.NAVIGATION))) {
						IFix<?> fix = fixFactory.removeElement("Remove the invalid navigation flow");
							
						createProblem(StructureProblem.REFERENCE_ILLEGAL,
								"Invalid navigation flow %s: the output port definition referenced by the content module %s must have an incoming navigation flow",
								navFlowName,
								moduleName).withFix(fix).add();		
						
						return;
					}
				} else {
					// it's a combined module
					String contentPageId = moduleDef.get().attributeValue("contentPage", "");
					// Without a content page reference, the ports of a combined module are left
					// unchecked.
					if (!Strings.isNullOrEmpty(contentPageId)) {
						Element modulePortDefinition = explorer.getById(modulePort.attributeValue("definition", ""));
						if (Iterables.isEmpty(PortDefinitionElements.getIncomingFlows(modulePortDefinition, FlowType.NAVIGATION))) {
							IFix<?> fix = fixFactory.removeElement("Remove the invalid navigation flow");
								
							createProblem(StructureProblem.REFERENCE_ILLEGAL,
									"Invalid navigation flow %s: the output port definition referenced by the hybrid module %s must have an incoming navigation flow",
									navFlowName,
									moduleName).withFix(fix).add();		
							
							return;
						}
					}
				}
			}			
		}
	}
}
