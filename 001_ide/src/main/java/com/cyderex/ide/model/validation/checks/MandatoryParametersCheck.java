/*
 * Reports the mandatory parameters of view components and operations that no flow binds. doCheck
 * collects missing inputs from the flows entering the element and missing outputs from the flows
 * leaving it. It adds one PARAM_MISSING problem per parameter, labelled by the parameter's label
 * or name. Both lookups read the element's type definition, its parameters and its flows through
 * the shared explorer.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MandatoryParametersCheck extends AbstractIfmlCheck {
	
	/**
	 * Only view components and operations pass this filter, so the helper methods treat any
	 * element that is not a view component as an operation.
	 */
	public boolean filterXMLElement(Element element) {
		if (!(ViewComponentElements.is(element)) && !(OperationElements.is(element))) {
			return false;
		}
		return true;
	}

	/**
	 * Reports the mandatory input parameters not bound by any entering flow and the mandatory
	 * output parameters not bound by any exiting flow.
	 * 
	 * @param checkElem
	 *            the check element
	 */
	@Override
	protected void doCheck(Element checkElem) {
		// The element name used in the messages; an element without a name yields an empty string.
		String name = checkElem.attributeValue("name", "");
		
		for (Element inputPar : getMissingMandatoryInputParams(checkElem)) {
			createProblem(
				InteractionProblem.PARAM_MISSING, 
				"The mandatory input parameter %s is not provided to the component %s", 
				getParameterLabel(inputPar), 
				name
			).add();
		}
		for (Element outputPar : getMissingMandatoryOutputParams(checkElem)) {
			createProblem(
				InteractionProblem.PARAM_MISSING, 
				"The mandatory output parameter %s is not transported along an outgoing flow from the component %s", 
				getParameterLabel(outputPar), 
				name
			).add();
		}
	}

	/**
	 * Starts from all mandatory input parameters keyed by name and removes every name that an
	 * entering flow binds as a target; what is left is missing. For example, with mandatory inputs
	 * a and b and one entering flow binding target a, only b is returned.
	 */
	private Collection<Element> getMissingMandatoryInputParams(Element checkElem) {
		Element def = null;
		if (ViewComponentElements.is(checkElem)) {
			def = explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(checkElem));
		} else {
			def = explorer.operationTypes().getDefinition(OperationElements.getType(checkElem));
		}
		
		// An element whose type has no definition reports nothing, for inputs and outputs alike.
		if (def == null) {
			return ImmutableList.of();
		}
		
		Map<String, Element> map = Maps.newHashMap();
		// create map with all the mandatory input parameters of the element key = parameter name 
		// value = parameter
		for (Element p : explorer.intModel().getInputParameters(checkElem)) {
			if ("true".equals(p.attributeValue("mandatory"))) {
				String n = p.attributeValue("name", "");
				// Mandatory names are expected to be unique; with assertions disabled, a later
				// parameter with the same name replaces the earlier one in the map.
				assert !map.containsKey(n);
				map.put(n, p);
			}
		}
		
		if (map.isEmpty()) {
			return ImmutableList.of();
		}
		
		for (Element flow : explorer.intModel().getEnteringFlows(checkElem)) {
			// For automatically coupled flows the bound names come from the target entries of the
			// computed bindings. Other flows use the target attribute of their ParameterBinding
			// children, skipping blank ones.
			if ("true".equals(flow.attributeValue("automaticCoupling"))) {
				List<Map<String, String>> automaticParamsBindings = 
						explorer.intModel().getAutomaticParameterBindings(flow);
				
				for (Map<String, String> binding : automaticParamsBindings) {
					map.remove(binding.get("target"));
				}
			} else {
				for (Element lp : Elements.selectElements(flow, "ParameterBinding")) {
					String lpTarget = lp.attributeValue("target");
					if (!Strings.isNullOrEmpty(lpTarget)) {
						map.remove(lpTarget);
					}
				}
			}
		}
		
		return map.values();
	}
	
	/**
	 * Mirrors the input case on the exiting flows, matching binding source names instead of
	 * targets.
	 */
	private Collection<Element> getMissingMandatoryOutputParams(Element checkElem) {
		Element def = null;
		if (ViewComponentElements.is(checkElem)) {
			def = explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(checkElem));
		} else {
			def = explorer.operationTypes().getDefinition(OperationElements.getType(checkElem));
		}
		
		if (def == null) {
			return ImmutableList.of();
		}
		
		Map<String, Element> map = Maps.newHashMap();
		// create map with all the mandatory output parameters of the element key = parameter name 
		// value = parameter
		for (Element p : explorer.intModel().getOutputParameters(checkElem)) {
			if ("true".equals(p.attributeValue("mandatory"))) {
				String n = p.attributeValue("name", "");
				assert !map.containsKey(n);
				map.put(n, p);
			}
		}
		
		if (map.isEmpty()) {
			return ImmutableList.of();
		}
		
		for (Element flow : explorer.intModel().getExitingFlows(checkElem)) {
			if ("true".equals(flow.attributeValue("automaticCoupling"))) {
				List<Map<String, String>> automaticParamsBindings = 
						explorer.intModel().getAutomaticParameterBindings(flow);
				
				for (Map<String, String> binding : automaticParamsBindings) {
					map.remove(binding.get("source"));
				}
			} else {
				for (Element lp : Elements.selectElements(flow, "ParameterBinding")) {
					String lpSource = lp.attributeValue("source");
					if (!Strings.isNullOrEmpty(lpSource)) {
						map.remove(lpSource);
					}
				}
			}
			
			// Stops scanning the remaining exiting flows as soon as every mandatory output is
			// bound.
			if (map.isEmpty()) {
				return ImmutableList.of();
			}
		}
		
		return map.values();
	}

	/**
	 * Falls back from label to name, then to an empty string.
	 */
	private String getParameterLabel(Element par) {
		return par.attributeValue("label", par.attributeValue("name", ""));
	}
}
