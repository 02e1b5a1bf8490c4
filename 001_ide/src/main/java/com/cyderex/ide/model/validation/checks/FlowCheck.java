/*
 * Validates one flow element of the interaction model and reports each problem it finds, most with
 * a quick fix attached. doCheck resolves the flow's source and target, then runs checks in order:
 * automatic coupling, flow type, component computations, area default, form security, and finally
 * every ParameterBinding child. Each binding is passed through checkSourceFlowParameters and then
 * checkTargetFlowParameters. Problems are built with createProblem(...).withFix(...).add(), and
 * fixes that delete a binding are wrapped by fixFactory.distributed keyed on the binding's id.
 * Model lookups go through the explorer, and fixes are built by the fixFactory.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.WebSecurityProblem;
import com.cyderex.ide.model.validation.web.checks.TempConstants;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.ContentModuleDefinitionElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.MasterPanelElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.PortDefinitionElements;
import com.cyderex.model.elements.PortElements;
import com.cyderex.model.elements.PrimaryPanelElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.web.elements.AreaElements;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

@SuppressWarnings("restriction")
public class FlowCheck extends AbstractIfmlCheck {

	public FlowCheck() {
		super(TempConstants.FLOW_QUALIFIED_NAMES);
	}

	/**
	 * A flow without a resolved source or target is skipped with no report. The raw source is
	 * still used for output parameters and security lookups, while logicallySource is used for the
	 * kind tests.
	 */
	@Override
	protected void doCheck(Element flow) {
		String name = FlowElements.getName(flow);
		Element source = FlowElements.getSource(flow);
		Element target = FlowElements.getTarget(flow);
		if (source == null || target == null) {
			return;
		}
		// An event source belongs to the element two levels above it
		Element logicallySource;
		if (EventElements.is(source)) {
			logicallySource = source.getParent().getParent();
		} else {
			logicallySource = source;
		}
		boolean isSourceViewComponent = ViewComponentElements.is(logicallySource);
		boolean isTargetViewComponent = ViewComponentElements.is(target);
		boolean isSourceOperation = OperationElements.is(logicallySource);
		boolean isTargetOperation = OperationElements.is(target);
		Element sourceDef = null;
		Element targetDef = null;
		// Definitions are looked up only for view components, so sourceDef and targetDef stay null
		// for operations. The coupling condition below therefore only fires when both ends are
		// view components whose types resolve to a definition.
		sourceDef = isSourceViewComponent
				? explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(logicallySource))
				: null;
		targetDef = isTargetViewComponent
				? explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(target))
				: null;
		// The default "" makes a missing attribute count as false. Only the exact string "true"
		// enables coupling.
		boolean automaticCoupling = "true".equals(flow.attributeValue("automaticCoupling", "")); //$NON-NLS-1$ //$NON-NLS-2$
		// Automatic coupling is flagged when it finds no bindings even though there is something
		// to bind. That means the target has input parameters or the raw source has output
		// parameters. Flows that connect alternative pages are exempt. The fix removes the
		// attribute.
		if ((automaticCoupling && (isSourceViewComponent || isSourceOperation)
				&& (isTargetViewComponent || isTargetOperation) && sourceDef != null && targetDef != null
				&& !helper.connectsAlternativePages(flow)
				&& explorer.intModel().getAutomaticParameterBindings(flow).isEmpty() && ((!explorer.intModel()
						.getInputParameters(target).isEmpty()
						|| !explorer.intModel().getOutputParameters(source).isEmpty())))) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the 'Automatic Coupling' property", "automaticCoupling"); //$NON-NLS-1$ //$NON-NLS-2$
			createProblem(InteractionProblem.EMPTY_AUTO_BINDING,
					"Neither explicit nor implicit parameters' bindings could be found for the flow %s", name)//$NON-NLS-1$
							.withFix(fix)
							.add();
		}
		// A navigation-typed flow leaving an operation is reported as an invalid value, and the
		// fix removes the type attribute. The message's first argument is the element's tag name,
		// not the flow's name.
		FlowType type = FlowElements.getType(flow);
		if (isSourceOperation && type.equals(FlowType.NAVIGATION)) {
			IFix<?> fix = fixFactory.removeAttribute("Remove invalid type", "type"); //$NON-NLS-1$ //$NON-NLS-2$
			createProblem(StructureProblem.VALUE_INVALID, "Invalid type %s for the flow %s", flow.getName(), //$NON-NLS-1$
					name)
							.withFix(fix)
							.add();
		}
		// Each ComponentComputation child must name a component that exists in the top-level
		// container reached through the target. One problem is raised per bad entry. For example,
		// with two entries of which one names an unknown id, exactly one problem is added. If no
		// container is found the set is empty, so every entry is reported.
		List<Element> componentComputations = Elements.selectElements(flow, "ComponentComputation"); //$NON-NLS-1$
		if (!componentComputations.isEmpty()) {
			Set<String> availableComponentIds = getAvailableComponentsForComputation(flow);
			for (Element componentComputation : componentComputations) {
				if (!availableComponentIds.contains(componentComputation.attributeValue("componentId"))) { //$NON-NLS-1$
					IFix<?> fix = fixFactory
							.postUpdateElement("Update Component Computations"); //$NON-NLS-1$
					createProblem(StructureProblem.REFERENCE_INVALID,
							"Invalid component computations for the flow %s", name)//$NON-NLS-1$
									.propertyTabId(WebMLPropertyGroup.AJAX.getId()).withFix(fix).add();
				}
			}
		}

		// A missing default attribute and an empty one are treated the same.
		if (AreaElements.is(target) && Strings.isNullOrEmpty(target.attributeValue("default"))) { //$NON-NLS-1$
			createProblem(InteractionProblem.INCONSISTENCY,
					"The default page/operation of the target area of the flow %s is undefined", name).add(); //$NON-NLS-1$
		}
		// The flow is reported as insecure when a form-based view component without an effective
		// secure element leads to a target that has one. The secure lookup uses the raw source,
		// which may be an event.
		if (isSourceViewComponent && explorer.intModel().isFormBased(logicallySource)
				&& !explorer.intModel().getEffectiveSecureElement(source).isPresent()
				&& explorer.intModel().getEffectiveSecureElement(target).isPresent()) {
			createProblem(WebSecurityProblem.INTERACTION_INSECURE,
					"The flow %s is unsecure due to its unsecure form-based source component", name) //$NON-NLS-1$
							.add();
		}
		// Each binding is checked independently, so one flow can collect several problems from its
		// bindings.
		List<Element> flowParams = Elements.selectElements(flow, "ParameterBinding"); //$NON-NLS-1$
		for (Element param : flowParams) {
			checkFlowParameters(param, flow, isSourceViewComponent, isSourceOperation, source, isTargetViewComponent,
					isTargetOperation, target, logicallySource);
		}

	}

	/**
	 * All attributes are read with a "" default, so later isNullOrEmpty tests treat missing and
	 * empty values alike. Both the source and the target checks run for every binding, so a single
	 * binding can yield two problems.
	 */
	private void checkFlowParameters(Element parameter, Element flow, boolean isSourceViewComponent,
			boolean isSourceOperation, Element source, boolean isTargetViewComponent, boolean isTargetOperation,
			Element target, Element logicallySource) {
		String parameterBindingId = parameter.attributeValue("id", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String parameterBindingSource = parameter.attributeValue("source", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String parameterBindingTarget = parameter.attributeValue("target", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String parameterBindingTargetVariable = parameter.attributeValue("targetVariable", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String sourceLinkParamName = parameter.attributeValue("sourceParameterBinding", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String parameterBindingName = parameter.attributeValue("name", ""); //$NON-NLS-1$ //$NON-NLS-2$

		checkSourceFlowParameters(parameterBindingId, parameterBindingSource, sourceLinkParamName, parameterBindingName,
				parameter, flow, isSourceViewComponent, isSourceOperation, source, logicallySource);
		checkTargetFlowParameters(parameterBindingId, parameterBindingTarget, parameterBindingTargetVariable,
				parameterBindingName, parameter, isTargetViewComponent, isTargetOperation, target);

	}

	/**
	 * Bindings without passing="true" are validated against either a named input parameter or a
	 * target variable. Passing bindings only need to be consumed by a flow leaving the target.
	 */
	private void checkTargetFlowParameters(String parameterBindingId, String parameterBindingTarget,
			String parameterBindingTargetVariable, String parameterBindingName, Element parameter,
			boolean isTargetViewComponent, boolean isTargetOperation, Element target) {
		if (!"true".equals(parameter.attributeValue("passing", ""))) { //$NON-NLS-1$//$NON-NLS-2$
			// If a target parameter name is set, the targetVariable branch further down is never
			// examined for this binding.
			if (!Strings.isNullOrEmpty(parameterBindingTarget)) {
				boolean matchFound = false;
				List<Element> targetInputParameters = explorer.intModel().getInputParameters(target);
				// Input parameters are matched by their name attribute, not by id.
				for (Element inputParameter : targetInputParameters) {
					if (parameterBindingTarget.equals(inputParameter.attributeValue("name"))) { //$NON-NLS-1$
						matchFound = true;
					}
				}

				// Actions, port definitions, ports and events must always provide the named input.
				// For these kinds a missing match is reported at once, and the method returns so
				// the general test below does not report it a second time.
				if (!matchFound && (ActionElements.is(target) || PortDefinitionElements.is(target)
						|| PortElements.is(target) || EventElements.is(target))) {
					IFix<?> pastRemoveParbindingFix = fixFactory.removeElement(
							"Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$

					pastRemoveParbindingFix = fixFactory.distributed("id('" + parameterBindingId + "')", //$NON-NLS-1$ //$NON-NLS-2$
							pastRemoveParbindingFix);
					createProblem(InteractionProblem.PARAM_INVALID,
							"The parameter binding %s references an input parameter %s not provided by the flow's target", //$NON-NLS-1$
							parameterBindingName, parameterBindingTarget)
									.withFix(pastRemoveParbindingFix).add();
					return;
				}
				// The && binds tighter than ||. A target of an unrecognised kind is reported even
				// when a match was found. A recognised target is reported only if it has a
				// definition and the name did not match. For example, a view component whose type
				// has no definition is never reported, because its inputs cannot be verified.
				if (!(isTargetViewComponent || isTargetOperation || ActionElements.is(target)
						|| PortDefinitionElements.is(target) || PortElements.is(target) || EventElements.is(target))
						|| isElementDefined(target) && !matchFound) {
					IFix<?> pastRemoveParbindingFix = fixFactory.removeElement(
							"Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$

					pastRemoveParbindingFix = fixFactory.distributed("id('" + parameterBindingId + "')", //$NON-NLS-1$ //$NON-NLS-2$
							pastRemoveParbindingFix);
					createProblem(InteractionProblem.PARAM_INVALID,
							"The parameter binding %s references an input parameter %s not provided by the flow's target", //$NON-NLS-1$
							parameterBindingName, parameterBindingTarget)
									.withFix(pastRemoveParbindingFix).add();
				}
				return;
			}

			// Anything that is neither a view component nor an operation counts as a page. The
			// test below therefore rejects a missing variable, or any variable bound on an
			// operation target.
			boolean isTargetPage = !(isTargetViewComponent || isTargetOperation);
			if (Strings.isNullOrEmpty(parameterBindingTargetVariable) || !(isTargetViewComponent || isTargetPage)) {
				IFix<?> removeElementFix = fixFactory.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
				removeElementFix = fixFactory.distributed("id('" + parameterBindingId + "')", removeElementFix); //$NON-NLS-1$ //$NON-NLS-2$
				createProblem(StructureProblem.MISSING, "The target of the parameter binding %s is undefined",
						parameterBindingName).withFix(removeElementFix).add();
				return;
			}

			boolean matchFound = false;
			// Unlike input parameters, variables are matched by their id attribute.
			List<Element> availableVariables = explorer.expressions().getAvailableVariables(target);
			for (Element availableVariable : availableVariables) {
				if (parameterBindingTargetVariable.equals(availableVariable.attributeValue("id"))) { //$NON-NLS-1$
					matchFound = true;
				}
			}
			if (!matchFound) {
				IFix<?> removeElementFix = fixFactory.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
				removeElementFix = fixFactory.distributed("id('" + parameterBindingId + "')", removeElementFix); //$NON-NLS-1$ //$NON-NLS-2$
				createProblem(InteractionProblem.PARAM_INVALID,
						"The parameter binding %s references a variable %s not provided by the flow's target", //$NON-NLS-1$
						parameterBindingName, parameterBindingTargetVariable).withFix(removeElementFix).add();
				return;
			}
			// A variable that is listed may still be rejected if the element it resolves to
			// carries a componentId. Such a variable is reported with the same message as an
			// unknown one.
			Element parameterBindingTargetVariableElement = explorer.getByIdOptional(parameterBindingTargetVariable)
					.orNull();
			if (parameterBindingTargetVariableElement != null
					&& !Strings.isNullOrEmpty(parameterBindingTargetVariableElement.attributeValue("componentId"))) { //$NON-NLS-1$
				IFix<?> removeElementFix = fixFactory.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
				removeElementFix = fixFactory.distributed("id('" + parameterBindingId + "')", removeElementFix); //$NON-NLS-1$ //$NON-NLS-2$
				createProblem(InteractionProblem.PARAM_INVALID,
						"The parameter binding %s references a variable %s not provided by the flow's target", //$NON-NLS-1$
						parameterBindingName, parameterBindingTargetVariable).withFix(removeElementFix).add();
			}

		} else if (!referencesPassingParameter(target, parameterBindingId)) {
			// Reached for passing bindings that no flow inside the target consumes. The fix
			// removes the binding.
			IFix<?> pastRemoveParbindingFix = fixFactory.removeElement("Remove the unused flow parameter " + parameterBindingId); //$NON-NLS-1$
			pastRemoveParbindingFix = fixFactory.distributed("id('" + parameterBindingId + "')", //$NON-NLS-1$ //$NON-NLS-2$
					pastRemoveParbindingFix);

			createProblem(InteractionProblem.UNUSED_PASSING, "The passing parameter %s is declared but never used", //$NON-NLS-1$
					parameterBindingName).withFix(pastRemoveParbindingFix).add();
			return;
		}
	}

	/**
	 * A passing binding counts as used when some flow nested in the target points back to it
	 * through sourceParameterBinding. A null target or an empty id always gives false, so a
	 * passing binding without an id is always reported as unused.
	 */
	private boolean referencesPassingParameter(Element target, String parameterBindingId) {
		if (target == null) {
			return false;
		}
		if (Strings.isNullOrEmpty(parameterBindingId)) {
			return false;
		}
		// The ".//" path searches descendants at any depth, not just direct children of the
		// target.
		List<Element> outgoingNavigationFlows = Elements.selectElements(target, ".//NavigationFlow");//$NON-NLS-1$
		List<Element> outgoingDataFlows = Elements.selectElements(target, ".//DataFlow");//$NON-NLS-1$
		List<Element> outgoingSuccessFlows = Elements.selectElements(target, ".//SuccessFlow");//$NON-NLS-1$
		List<Element> outgoingErrorFlows = Elements.selectElements(target, ".//ErrorFlow");//$NON-NLS-1$
		// The four lists are searched in order and the search stops at the first reference found.
		if ((
				findRef(target, parameterBindingId, outgoingNavigationFlows)
				|| findRef(target, parameterBindingId, outgoingDataFlows)
				|| findRef(target, parameterBindingId, outgoingSuccessFlows)
				||findRef(target, parameterBindingId, outgoingErrorFlows))) {
			return true;
		}
		return false;
	}

	/**
	 * A binding only counts as a reference when it is not blank and has no sourceValue. Those
	 * kinds take their value elsewhere, matching the bindings that checkSourceFlowParameters
	 * skips. For example, a binding with sourceParameterBinding equal to the id but blank="true"
	 * does not count.
	 */
	private boolean findRef(Element target, String parameterBindingId, List<Element> iterableFlows) {
		for (Element link : iterableFlows) {
			for (Element parameterBinding : Elements.selectElements(link, "ParameterBinding")) {//$NON-NLS-1$
				if (parameterBindingId.equals(parameterBinding.attributeValue("sourceParameterBinding")) 
						&& !"true".equals(parameterBinding.attributeValue("blank"))
						&& Strings.isNullOrEmpty(parameterBinding.attributeValue("sourceValue"))) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	private void checkSourceFlowParameters(String parameterBindingId, String parameterBindingSource,
			String sourceLinkParamName, String parameterBindingName, Element parameter, Element flow,
			boolean isSourceViewComponent, boolean isSourceOperation, Element source, Element logicallySource) {

		// Blank bindings and bindings with a constant sourceValue have no source parameter to
		// verify.
		if ("true".equals(parameter.attributeValue("blank", "")) //$NON-NLS-1$//$NON-NLS-2$
				|| !Strings.isNullOrEmpty(parameter.attributeValue("sourceValue", ""))) { //$NON-NLS-1$//$NON-NLS-2$
			return;
		}
		// A chained binding names another binding by id. That binding must be a ParameterBinding
		// whose owning flow targets this flow's container. If the id does not resolve, or the
		// element has no parent, the binding is accepted without a report. In every chained case
		// the method returns before the source attribute is checked.
		if (!Strings.isNullOrEmpty(sourceLinkParamName)) {
			Element sourceLinkParam = explorer.getByIdOptional(sourceLinkParamName).orNull();
			if (sourceLinkParam != null) {
				Element sourceLinkParamParent = sourceLinkParam.getParent();
				if (sourceLinkParamParent != null) {
					Element parent = flow.getParent();
					// Navigation flows sit two levels deeper than their container, so the
					// comparison climbs two more levels before matching the referenced flow's
					// target.
					if (FlowElements.getType(flow).equals(FlowType.NAVIGATION)) {
						parent = parent.getParent().getParent();
					}
					if (!"ParameterBinding".equals(sourceLinkParam.getName()) //$NON-NLS-1$
							|| !parent.equals(FlowElements.getTarget(sourceLinkParamParent))) {
						IFix<?> removeElementFix = fixFactory
								.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
						removeElementFix = fixFactory.distributed("id('" + parameterBindingId + "')", //$NON-NLS-1$ //$NON-NLS-2$
								removeElementFix);
						createProblem(StructureProblem.REFERENCE_INVALID,
								"The parameter binding %s references an invalid parameter binding %s", //$NON-NLS-1$
								parameterBindingName, sourceLinkParamName).withFix(removeElementFix).add();
					}
				}
			}
			return;
		}
		// With neither a source parameter nor a chained reference, the binding has no source at
		// all.
		if (Strings.isNullOrEmpty(parameterBindingSource)) {
			IFix<?> removePATFix = fixFactory.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
			removePATFix = fixFactory.distributed("id('" + parameterBindingId + "')", removePATFix); //$NON-NLS-1$ //$NON-NLS-2$
			createProblem(StructureProblem.MISSING, "The source of the parameter binding %s is undefined",
					parameterBindingName).withFix(removePATFix).add();
			return;
		}

		List<Element> linkSourceOutputParams;
		// For an action, output parameters come from the element named by its definition
		// attribute. An unresolved definition gives an empty list, so no name can match.
		if (ActionElements.is(source)) {
			Optional<Element> actDef = explorer.getByIdOptional(source.attributeValue("definition")); //$NON-NLS-1$
			if (actDef.isPresent()) {
				linkSourceOutputParams = explorer.intModel().getOutputParameters(actDef.get());
			} else {
				linkSourceOutputParams = Collections.emptyList();
			}
		} else {
			linkSourceOutputParams = explorer.intModel().getOutputParameters(source);
		}

		boolean matchFound = false;
		for (Element outPar : linkSourceOutputParams) {
			// Output parameters are matched by name, and the loop stops at the first hit.
			if (outPar.attributeValue("name", "").equals(parameterBindingSource)) { //$NON-NLS-1$ //$NON-NLS-2$
				matchFound = true;
				break;
			}
		}
		// The && binds tighter than ||. An unrecognised source kind is always reported. A
		// recognised source is reported when logicallySource has a definition and the name was not
		// found. For example, a defined operation with outputs ["id"] and a binding source of
		// "oid" is reported.
		if (!isSourceViewComponent && !isSourceOperation && !EventElements.is(source)
				&& !ActionElements.is(source)
				&& !PortDefinitionElements.is(source) && !PortElements.is(source)
				|| isElementDefined(logicallySource) && !matchFound) {
			IFix<?> removePATFix = fixFactory.removeElement("Remove the invalid flow parameter " + parameterBindingId); //$NON-NLS-1$
			removePATFix = fixFactory.distributed("id('" + parameterBindingId + "')", removePATFix); //$NON-NLS-1$ //$NON-NLS-2$
			createProblem(InteractionProblem.PARAM_INVALID,
					"The parameter binding %s references an output parameter %s not provided by the flow's source", //$NON-NLS-1$
					parameterBindingName, parameterBindingSource).withFix(removePATFix).add();
		}
	}

	/**
	 * Walks up from the element returned by getTargetChainEndingGenericLink to the nearest
	 * top-level container. It then collects the ids of every component under ViewComponents at any
	 * depth, plus the direct Module and Action children. An empty set means no computation can be
	 * valid.
	 */
	private Set<String> getAvailableComponentsForComputation(Element flow) {
		Element linkTargetElement = getTargetChainEndingGenericLink(flow);
		if (linkTargetElement == null) {
			return Collections.emptySet();
		}
		Element topLevelPage = null;
		Element parent = linkTargetElement;
		while (parent != null) {
			String parentTag = parent.getQualifiedName();
			// A Page counts as top level only when its parent is a SiteView, Area or
			// HybridModuleDefinition, so nested pages are passed over. A parentless Page ends the
			// walk without a result.
			if ("Page".equals(parentTag)) { //$NON-NLS-1$
				Element grandparent = parent.getParent();
				if (grandparent == null) {
					break;
				}
				String grandparentTag = grandparent.getQualifiedName();
				if ("SiteView".equals(grandparentTag) || "Area".equals(grandparentTag) //$NON-NLS-1$ //$NON-NLS-2$
						|| "HybridModuleDefinition".equals(grandparentTag)) { //$NON-NLS-1$
					topLevelPage = parent;
					break;
				}
			} else if ("ContentModuleDefinition".equals(parentTag) || "MasterContainer".equals(parentTag)) { //$NON-NLS-1$ //$NON-NLS-2$
				topLevelPage = parent;
				break;
			}
			parent = parent.getParent();
		}
		if (topLevelPage == null) {
			return Collections.emptySet();
		}
		Set<String> ids = new HashSet<String>();
		List<Element> availableComponents = Elements.selectElements(topLevelPage, ".//ViewComponents/*"); //$NON-NLS-1$
		availableComponents.addAll(Elements.selectElements(topLevelPage, "Module")); //$NON-NLS-1$
		availableComponents.addAll(Elements.selectElements(topLevelPage, "Action")); //$NON-NLS-1$
		for (Element component : availableComponents) {
			ids.add(component.attributeValue("id", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Elements without an id contributed "", which is removed so an empty componentId cannot
		// match. A missing componentId yields null, which the set never contains, so that entry is
		// also reported.
		ids.remove("");//$NON-NLS-1$
		return ids;
	}

	/**
	 * Returns the flow's target only for non-data flows that FlowElements recognises or that are
	 * success or error flows. The target must also be a primary panel, content module definition
	 * or master panel, or sit directly under a ViewComponents element. Every other case gives
	 * null.
	 */
	private Element getTargetChainEndingGenericLink(Element flow) {
		if (flow == null) {
			return null;
		}
		FlowType flowType = FlowElements.getType(flow);
		if (!(FlowElements.is(flow) || FlowType.SUCCESS.equals(flowType) || FlowType.ERROR.equals(flowType))) {
			return null;
		}
		if (FlowType.DATA.equals(FlowElements.getType(flow))) {
			return null;
		}
		Element targetElement = FlowElements.getTarget(flow);
		if (targetElement == null) {
			return null;
		}
		if (PrimaryPanelElements.is(targetElement) || ContentModuleDefinitionElements.is(targetElement)
				|| MasterPanelElements.is(targetElement)) {
			return targetElement;
		}
		Element parentTargetElement = targetElement.getParent();
		if ("ViewComponents".equals(parentTargetElement.getQualifiedName())) { //$NON-NLS-1$
			return targetElement;
		}
		return null;
	}

	/**
	 * Events are always treated as defined. View components and operations are defined only when
	 * their type resolves to a definition in the matching type registry. Any other kind, such as
	 * actions and ports, gives false.
	 */
	private boolean isElementDefined(Element element) {
		Element def = null;
		if (ViewComponentElements.is(element)) {
			def = explorer.viewComponentTypes().getDefinition(ViewComponentElements.getType(element));
		} else if (OperationElements.is(element)) {
			def = explorer.operationTypes().getDefinition(OperationElements.getType(element));
		} else if (EventElements.is(element)) {
			return true;
		}
		if (def != null) {
			return true;
		}
		return false;
	}
}
