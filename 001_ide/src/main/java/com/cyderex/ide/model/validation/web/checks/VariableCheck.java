/*
 * Validates each Variable element: duplicate names among its siblings, clashes with the context
 * parameters of the web project's interaction model, names that are not valid identifiers, and the
 * component and parameter the variable binds to. A variable without a componentId must also have
 * no parameter. With a componentId, doCheck gathers the ids the variable's container can refer to
 * and reports when the componentId is not among them. Otherwise it resolves the component,
 * collects the parameters that component exposes according to its kind, and requires the
 * referenced parameter element to be one of them.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.WebInteractionProblem;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.ContentModuleDefinitionElements;
import com.cyderex.model.elements.InputPortElements;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.ModuleDefinitionElements;
import com.cyderex.model.elements.ModuleElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.elements.WebProjectElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Variable checker
 * 
 * 
 */
public class VariableCheck extends AbstractWebCheck {

	/**
	 * Constructor
	 */
	public VariableCheck() {
		super("Variable");
	}

	@Override
	protected void doCheck(final Element variable) {
		// 1.duplicated local variable names 
		String varName = InteractionModelElements.getName(variable);
		// Siblings are the Variable children of the same parent, the checked variable included.
		List<Element> vars = Elements.elements(variable.getParent(), "Variable");
		List<String> varNames = Lists.newArrayList();
		for (Element var : vars) {
			varNames.add(var.attributeValue("name"));
		}
		// Removing one occurrence of the checked name leaves another only if the name is repeated:
		// for siblings named a, b, a, checking a leaves b, a, so a is reported; each duplicate
		// reports on its own check.
		varNames.remove(varName);
		if (varNames.contains(varName)) {
			createProblem(InteractionProblem.INCONSISTENCY,
					"The variable %s is duplicated", new Object[] { varName }).add();
		}
		
		// 2.duplicated context parameters				
		Element webModel = WebProjectElements.getInteractionModel(InteractionModelElements.getWebProject(variable));
		Iterable<Element> contextParameters = InteractionModelElements.getContextParameters(webModel);
		for (Element param : contextParameters) {
			// The comparison is case-sensitive, and a context parameter without a name reads as an
			// empty string.
			if (varName.equals(param.attributeValue("name", ""))) {
				createProblem(InteractionProblem.INCONSISTENCY,
						"The variable %s is conflicting with the context parameter %s",
						new Object[] { varName, param.attributeValue("name") })
						.add();
			}
		}

		// 3.illegal name
		if (!helper.isValidName(varName)) {
			createProblem(WebInteractionProblem.IMPLEMENTATION,
					"The variable name %s is not a valid Java/Groovy identifier",
					new Object[] { varName }).add();
		}

		// An absent or empty componentId marks a simple variable, which may not name a parameter.
		if (Strings.isNullOrEmpty(variable.attributeValue("componentId", ""))) {
			// 4.simple variable
			if (!Strings.isNullOrEmpty(variable.attributeValue("parameter", ""))) {
				createProblem(InteractionProblem.PARAM_INVALID,
						"Invalid parameter %s for the variable %s",
						new Object[] { variable.attributeValue("parameter"),
								varName }).add();
			}
		} else {
			Element container = variable.getParent();
			// Candidate ids come from the container's Module and Action children, from its view
			// components as found by explorer, and, when the container is a module definition,
			// from its InputPortDefinition children.
			ArrayList<String> availableIds = Lists.newArrayList();
			Collection<Element> viewComponents = explorer.intModel()
					.getViewComponents(container);
			Iterable<Element> modules = getModules(container);
			for (Element module : modules) {
				Optional<Element> moduleDefinition = explorer.getByIdOptional(
						module, "definition");
				if (moduleDefinition.isPresent()
						&& (ContentModuleDefinitionElements
								.is(moduleDefinition.get()) || !Strings
								.isNullOrEmpty(module
										.attributeValue("contentPage")))) {
					availableIds.add(ModuleElements.getId(module));
				}
				availableIds.add(ModuleElements.getId(module));
			}
			Iterable<Element> actions = getActions(container);
			for (Element action : actions) {
				availableIds.add(ModuleElements.getId(action));
			}
			availableIds.addAll(helper.getElementsSpecificAttribute(
					viewComponents, "id"));
			if (ModuleDefinitionElements.is(container)) {
				Iterable<Element> inputPorts = getInputPortDefinitions(container);
				for (Element inputPort : inputPorts) {
					availableIds.add(InputPortElements.getId(inputPort));
				}
			}
			// 5 component doesn't exist
			if (!availableIds.contains(variable.attributeValue("componentId", ""))) {
				createProblem(StructureProblem.REFERENCE_ILLEGAL,
						"Invalid component reference %s for the variable %s",
						new Object[] { variable.attributeValue("componentId"),
								varName }).add();
			} else {
				// 6 parameter doesn't exists
				String varParameterId = variable.attributeValue("parameter", "");
				if (Strings.isNullOrEmpty(varParameterId)) {
					createProblem(StructureProblem.REFERENCE_MISSING,
							"The parameter value for the variable %s is unspecified",
							new Object[] { varName }).add();
				} else {
					// The component is looked up globally by its id; if none is found, the
					// parameter list stays empty and any parameter is reported as invalid.
					Optional<Element> varComp = explorer
							.getByIdOptional(variable.attributeValue("componentId",
									""));
					List<Element> availableParameters = Lists.newArrayList();
					if (varComp.isPresent()) {
						Element comp = varComp.get();

						// The component kind decides which elements count as parameters. A module
						// exposes the PortDefinitionParameter children of its definition's
						// OutputPortDefinitions, and an input port definition exposes its own
						// PortDefinitionParameters. A Form exposes its Field and SelectionField
						// children, other view components expose what explorer returns as output
						// parameters, and an action exposes the parameters of each boundary
						// event's definition.
						if (ModuleElements.is(comp)) {
							Element moduleDefinition = explorer.getById(comp,
									"definition");
							Iterable<Element> outputPorts = getOutputPortDefinitions(moduleDefinition);
							for (Element outputPort : outputPorts) {
								Iterable<Element> outputParameters = getPortParameters(outputPort);
								Iterables.addAll(availableParameters,
										outputParameters);
							}
						} else if ("InputPortDefinition".equals(comp.getName())) {
							Iterable<Element> inputPortParameters = getPortParameters(comp);
							Iterables.addAll(availableParameters,
									inputPortParameters);
						} else {
							if (ViewComponentElements.is(comp)) {
								if ("Form".equals(comp.getName())) {
									Iterables.addAll(availableParameters,
											getFields(comp));
									Iterables.addAll(availableParameters,
											getMultiselectionFields(comp));

								} else {
									availableParameters
											.addAll(explorer.intModel()
													.getOutputParameters(
															varComp.get()));
								}
							} else if (ActionElements.is(comp)) {
								Iterable<Element> events = ActionElements
										.getBoundaryEvents(comp);
								for (Element event : events) {
									Element eventDef = explorer.getById(event,
											"definition");
									Iterable<Element> eventParameters = getPortParameters(eventDef);
									Iterables.addAll(availableParameters,
											eventParameters);
								}
							}
						}

					}
					// The parameter id is resolved to its element and matched against the
					// collected elements, not compared as a string.
					Element param = explorer.getById(varParameterId);
					if (!availableParameters.contains(param)) {
						createProblem(
								InteractionProblem.PARAM_INVALID,
								"Invalid parameter '%s' for the variable '%s'",
								new Object[] {
										variable.attributeValue("parameter"),
										varName }).add();
					}
				}
			}
		}

	}

	/**
	 * Each of these helpers wraps Elements.elementIterable with one fixed child element name.
	 */
	private Iterable<Element> getModules(final Element element) {
		return Elements.elementIterable(element, "Module");
	}

	private Iterable<Element> getActions(final Element element) {
		return Elements.elementIterable(element, "Action");
	}

	private Iterable<Element> getInputPortDefinitions(final Element element) {
		return Elements.elementIterable(element, "InputPortDefinition");
	}

	private Iterable<Element> getOutputPortDefinitions(final Element element) {
		return Elements.elementIterable(element, "OutputPortDefinition");
	}

	private Iterable<Element> getPortParameters(final Element element) {
		return Elements.elementIterable(element, "PortDefinitionParameter");
	}

	private Iterable<Element> getFields(final Element element) {
		return Elements.elementIterable(element, "Field");
	}

	private Iterable<Element> getMultiselectionFields(final Element element) {
		return Elements.elementIterable(element, "SelectionField");
	}
}
