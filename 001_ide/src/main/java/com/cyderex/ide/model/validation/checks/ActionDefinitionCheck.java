/*
 * Validates each ActionDefinition element. It reports flows linking different modules; a missing,
 * repeated or exit-less input port definition; operations marked landmark, protected or secure;
 * and duplicate flow codes from one source. doCheck runs these four checks in a fixed order on the
 * same element, and the Operations-based checks do nothing when the Operations child is absent.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.OperationElements;

import java.util.List;

import org.dom4j.Element;

/**
 * Checks action definitions.
 */
public class ActionDefinitionCheck extends AbstractIfmlCheck {

	/**
	 * Creates a new instance.
	 */
	public ActionDefinitionCheck() {
		super("ActionDefinition");
	}

	@Override
	protected void doCheck(Element actionDefinition) {
		String name = ActionDefinitionElements.getName(actionDefinition);
		checkIntraModulesFlows(actionDefinition, name);
		checkInputPortDefinitions(actionDefinition, name);
		checkDescendantOperationsEntranceProperties(actionDefinition, name);
		checkFlows(actionDefinition);
	}

	private void checkDescendantOperationsEntranceProperties(Element actionDefinition, String name) {
		Element operationBag = actionDefinition.element("Operations");
		if (operationBag == null) {
			return;
		}
		List<Element> descendantOperations = Elements.elements(operationBag);
		for (Element op : descendantOperations) {
			String opId = InteractionModelElements.getId(op);
			String opName = InteractionModelElements.getName(op);
			// Each of the three flags is checked on its own, so an operation with all three set
			// gets three problems, each with a fix that removes only its attribute.
			if (op.attributeValue("landmark", "").equals("true")) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid 'landmark' attribute.", "landmark");
				// The removal is wrapped with an id('opId') expression naming this operation.
				fix = fixFactory.distributed("id('" + opId + "')", fix);
				createProblem(StructureProblem.INVALID, "The component %s cannot be defined as landmark.", opName) //
						.withFix(fix) //
						.addTo(op);
			}
			if (op.attributeValue("protected", "").equals("true")) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid 'protected' attribute.", "protected");
				fix = fixFactory.distributed("id('" + opId + "')", fix);
				createProblem(StructureProblem.INVALID, "The component %s cannot be defined as protected.", opName) //
						.withFix(fix) //
						.addTo(op);
			}
			if (op.attributeValue("secure", "").equals("true")) {
				IFix<?> fix = fixFactory.removeAttribute("Remove the invalid 'secure' attribute.", "secure");
				fix = fixFactory.distributed("id('" + opId + "')", fix);
				createProblem(StructureProblem.INVALID, "The component %s cannot be defined as secure.", opName) //
						.withFix(fix) //
						.addTo(op);
			}
		}
	}

	private void checkInputPortDefinitions(Element actionDefinition, String name) {
		List<Element> inputPortDefinitions = Elements.selectElements(actionDefinition, "InputPortDefinition");
		// No port: one MISSING problem and stop. Several ports: one EXCESS problem, and only the
		// first port is then tested for exiting flows.
		int inputPortDefinitionsSize = inputPortDefinitions.size();
		if (inputPortDefinitionsSize == 0) {
			createProblem(StructureProblem.MISSING, "Input Port Definition is missing for the action %s.", name).add();
			return;
		}
		if (inputPortDefinitionsSize > 1) {
			createProblem(StructureProblem.EXCESS, "The action %s has multiple Input Port Definitions.", name).add();
		}
		Iterable<Element> outgoingFlows = explorer.intModel().getExitingFlows(inputPortDefinitions.get(0));
		if (!outgoingFlows.iterator().hasNext()) {
			createProblem(InteractionProblem.SUSPECT,
					"The Input Port Definition of action %s doesn't have exiting flows.", name).add();
		}
	}

	private void checkFlows(Element actionDefinition) {
		// A HashMultimap keeps one copy of each source-code pair, so put returns false on a
		// repeat; a flow without a code attribute maps to null, so two such flows from one source
		// also count as duplicates.
		Multimap<Element, String> outgoingSuccessFlowCodes = HashMultimap.create();
		Element operationsElement = actionDefinition.element("Operations");
		if (operationsElement == null) {
			return;
		}
		// iterate on flows and check for dup source-code pairs
		for(Element operation : Elements.elements(operationsElement)){
			for (Element flow : OperationElements.getOutgoingFlows(operation, FlowType.SUCCESS)) {
				// Example: two success flows from source S both coded "ok" make the second put
				// return false, and a problem is added to S.
				if(!outgoingSuccessFlowCodes.put(FlowElements.getSource(flow), flow.attributeValue("code"))){
					createProblem(StructureProblem.REFERENCE_ILLEGAL, "Duplicated flow code")
					.addTo(FlowElements.getSource(flow));
				}
			}
			
			// Error flow codes are tracked apart from success codes, so a success flow and an
			// error flow may share a code.
			Multimap<Element, String> outgoingErrorFlowCodes = HashMultimap.create();
			for (Element flow : OperationElements.getOutgoingFlows(operation, FlowType.ERROR)) {
				if(!outgoingErrorFlowCodes.put(FlowElements.getSource(flow), flow.attributeValue("code"))){
					createProblem(StructureProblem.REFERENCE_ILLEGAL, "Duplicated flow code")
					.addTo(FlowElements.getSource(flow));
				}
			}
		}
		
	}

	private void checkIntraModulesFlows(Element actionDefinition, String name) {
		// The id of the nearest ModuleView ancestor is passed to the helper, which returns the ids
		// of flows whose source and target are reported as lying in different modules.
		String rootId = actionDefinition.valueOf("ancestor::ModuleView[1]/@id");
		List<String> ids = helper.lookForInvalidIntraModulesLinks(actionDefinition, rootId);
		if (!ids.isEmpty()) {
			for (String id : ids) {
				// One problem and one removal fix per offending flow id; the message names the
				// flow.
				IFix<?> fix = fixFactory.removeElement("Remove the invalid flow " + id);
				fix = fixFactory.distributed("id('" + id + "')", fix);
				createProblem(StructureProblem.REFERENCE_ILLEGAL,
						"The source and target elements of the flow %s belong to different modules", id) //
						.withFix(fix) //
						.add();
			}
			return;
		}
	}

}
