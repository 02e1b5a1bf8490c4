/*
 * Collects what each input element of a multi-input definition needs during the chain
 * transformation. This covers its entrance info, the switch parameter and working-mode code that
 * select it, and the input and output port parameters keyed by master parameter binding; data
 * outputs are further keyed by port definition. registerOutputElements also works out which output
 * elements each input reaches, walking logical flows depth-first and skipping data flows. The
 * entrance, binding and port register methods call the inherited checkState with false, and every
 * getter calls it with true.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.AbstractNodeTransformation;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

final class MultiInputDefinitionInfo extends AbstractOriginalDefinitionInfo implements
		IMultiInputDefinitionInfo {
	/**
	 * Immutable pair of the parameter that switches to one input and the working-mode code naming
	 * it; the constructor asserts that the parameter is present and the code is non-empty.
	 */
	private static final class ParameterBinding implements IMultiInputDefinitionInfo.IParameterBinding {
		private final ActionDefinitionHandler.ParameterHandler switchParam;
		private final String workingModeCode;
	
		private ParameterBinding(ActionDefinitionHandler.ParameterHandler switchParam,
				String workingModeCode) {
			this.switchParam= switchParam;
			this.workingModeCode= workingModeCode;
			assert switchParam != null;
			assert !Strings.isNullOrEmpty(workingModeCode);
		}

		public ActionDefinitionHandler.ParameterHandler getParameter() {
			return switchParam;
		}

		public String getCode() {
			return workingModeCode;
		}
		
	}

	/**
	 * Read-only view over the caller's collection: writes through it fail, but the wrapped
	 * collection is not copied.
	 */
	private final Collection<Element> fInputElements;
	private final Map<Element, IMultiInputDefinitionInfo.IParameterBinding> fParameterBindingsByInputElement=
			Maps.newHashMap();
	private final Set<String> workingModeCodes= Sets.newHashSet();
	/**
	 * Every input port parameter of an input, with or without a master binding; as a HashMultimap
	 * it keeps the same parameter registered twice for one input only once.
	 */
	private final Multimap<Element, ActionDefinitionHandler.ParameterHandler> fInputPortDefParametersByInputElement=
			HashMultimap.create();
	/**
	 * Input element, then master parameter binding, to input port parameter; filled only by the
	 * three-argument registerInputPortParameter.
	 */
	private final Map<Element, Map<Element, ActionDefinitionHandler.ParameterHandler>> fInputPortDefParametersByInputElementAndParameterBinding=
			Maps.newHashMap();
	private final Map<Element, Map<Element, ActionDefinitionHandler.ParameterHandler>> fOutputPortParametersByOutputElementAndParameterBinding=
			Maps.newHashMap();
	/**
	 * Data output element, then the parameter's port definition, then master binding; the extra
	 * level lets one binding map to a different parameter on each port of the same output.
	 */
	private final Map<Element, Map<ActionDefinitionHandler.PortDefinitionHandler, Map<Element, ActionDefinitionHandler.ParameterHandler>>> fDataOutputPortParametersByOutputElementAndParameterBinding=
			Maps.newHashMap();
	private final Map<Element, EntranceInfo> fEntranceInfos= Maps.newHashMap();
	/**
	 * Filled by registerOutputElements; an output reached from two inputs is listed under both.
	 */
	private final Multimap<Element, Element> fOutputElementsByInputElement= HashMultimap
			.create();
	
	MultiInputDefinitionInfo(ActionDefinitionHandler definition, Collection<Element> inputElements) {
		super(definition);
		fInputElements= Collections.unmodifiableCollection(inputElements);
	}

	/**
	 * An input may receive entrance info only once, and a second call throws
	 * IllegalStateException; returning this lets calls be chained.
	 */
	final IMultiInputDefinitionInfo registerEntranceInfo(Element inputElement, EntranceInfo info) {
		checkState(false);
		assert info != null;
		Preconditions.checkState(!fEntranceInfos.containsKey(inputElement));
		fEntranceInfos.put(inputElement, info);
		return this;
	}

	@Override
	public final EntranceInfo getEntranceInfo(Element inputElement) {
		checkState(true);
		// Throws NullPointerException for an input that never had entrance info registered.
		return Preconditions.checkNotNull(fEntranceInfos.get(inputElement));
	}

	void registerInputBinding(Element inputElement, ActionDefinitionHandler.ParameterHandler switchParam,
			String workingModeCode) {
		checkState(false);
		// Each input gets one binding; registering the same input again throws
		// IllegalStateException.
		Preconditions.checkState(!fParameterBindingsByInputElement.containsKey(inputElement));
		assert switchParam != null;
		assert !Strings.isNullOrEmpty(workingModeCode);
		Preconditions.checkState(!workingModeCodes.contains(workingModeCode));
		fParameterBindingsByInputElement.put(inputElement, new ParameterBinding(switchParam, workingModeCode));
	}

	/**
	 * This overload stores the parameter only in the flat multimap, so getInputPortParameters
	 * lists it but the two-argument getInputPortParameter cannot find it.
	 */
	void registerInputPortParameter(Element inputElement, ActionDefinitionHandler.ParameterHandler inputPortDefParam) {
		checkState(false);
		assert inputElement != null;
		assert checkPortDefParam(inputPortDefParam);
		fInputPortDefParametersByInputElement.put(inputElement, inputPortDefParam);
	}

	@Override
	void registerInputPortParameter(Element inputElement, Element masterParameterBinding, ActionDefinitionHandler.ParameterHandler inputPortDefParam) {
		checkState(false);
		assert inputElement != null;
		assert checkPortDefParam(inputPortDefParam);
		assert masterParameterBinding != null;
		
		// The parameter is also kept in the flat multimap, so getInputPortParameters lists
		// parameters registered with a binding too.
		fInputPortDefParametersByInputElement.put(inputElement, inputPortDefParam);
		
		Map<Element, ActionDefinitionHandler.ParameterHandler> map= fInputPortDefParametersByInputElementAndParameterBinding.get(inputElement);
		if (map == null) {
			map= Maps.newHashMap();
			fInputPortDefParametersByInputElementAndParameterBinding.put(inputElement, map);
		}
		// Only one parameter is allowed per input and binding pair; a repeat throws
		// IllegalStateException.
		Preconditions.checkState(!map.containsKey(masterParameterBinding));
		map.put(masterParameterBinding, inputPortDefParam);
	}

	@Override
	void registerOutputPortParameter(Element outputElement,
			Element masterParameterBinding, ActionDefinitionHandler.ParameterHandler actionPortDefParam,
			boolean isData) {
		checkState(false);
		assert outputElement != null;
		assert checkPortDefParam(actionPortDefParam);
		assert masterParameterBinding != null;

		if (isData) {
			Map<ActionDefinitionHandler.PortDefinitionHandler, Map<Element, ActionDefinitionHandler.ParameterHandler>> portMap= fDataOutputPortParametersByOutputElementAndParameterBinding.get(outputElement);
			if (portMap == null) {
				fDataOutputPortParametersByOutputElementAndParameterBinding.put(outputElement,
						portMap= Maps.newHashMap());
			}
			// The port definition is read from the parameter itself, so callers pass only the
			// parameter.
			ActionDefinitionHandler.PortDefinitionHandler actionPortDef= actionPortDefParam.portDefinitionHandler;
			Map<Element, ActionDefinitionHandler.ParameterHandler> map= portMap.get(actionPortDef);
			if (map == null) {
				portMap.put(actionPortDef, map= Maps.newHashMap());
			} else {
				// The duplicate check is needed only for an existing map, since a freshly created
				// one is empty.
				Preconditions.checkState(!map.containsKey(masterParameterBinding));
			}
			map.put(masterParameterBinding, actionPortDefParam);
		} else {
			Map<Element, ActionDefinitionHandler.ParameterHandler> map= fOutputPortParametersByOutputElementAndParameterBinding.get(outputElement);
			if (map == null) {
				fOutputPortParametersByOutputElementAndParameterBinding.put(outputElement, map= Maps.newHashMap());
			} else {
				Preconditions.checkState(!map.containsKey(masterParameterBinding));
			}
			map.put(masterParameterBinding, actionPortDefParam);
		}
	}

	public Collection<Element> getInputElements() {
		checkState(true);
		return fInputElements;
	}

	public IMultiInputDefinitionInfo.IParameterBinding getInputBinding(Element inputElement) {
		checkState(true);
		// The input must be one given to the constructor, otherwise IllegalStateException is
		// thrown; a listed input without a registered binding trips the assertion instead.
		Preconditions.checkState(fInputElements.contains(inputElement));
		IMultiInputDefinitionInfo.IParameterBinding result= fParameterBindingsByInputElement.get(inputElement);
		assert result != null;
		return result;
	}

	public Collection<ActionDefinitionHandler.ParameterHandler> getInputPortParameters(
			Element inputElement) {
		checkState(true);
		assert inputElement != null;
		// For an input with nothing registered, Guava returns an empty collection rather than
		// null, and the result is a live view of the multimap.
		return fInputPortDefParametersByInputElement.get(inputElement);
	}
	
	public ActionDefinitionHandler.ParameterHandler getInputPortParameter(
			Element inputElement, Element parameterBinding) {
		checkState(true);
		assert inputElement != null;
		assert parameterBinding != null;
		// The chained lookup throws NullPointerException when nothing was registered with a
		// binding for this input.
		ActionDefinitionHandler.ParameterHandler result= fInputPortDefParametersByInputElementAndParameterBinding
				.get(inputElement).get(parameterBinding);
		assert result != null;
		return result;
	}

	public ActionDefinitionHandler.ParameterHandler getOutputPortParameter(Element outputElement,
			Element parameterBinding) {
		checkState(true);
		assert outputElement != null;
		assert parameterBinding != null;
		// Only parameters registered with isData false are found here; an output with only data
		// parameters throws NullPointerException at the first get.
		ActionDefinitionHandler.ParameterHandler result= fOutputPortParametersByOutputElementAndParameterBinding.get(outputElement).get(parameterBinding);
		assert result != null;
		return result;
	}

	public ActionDefinitionHandler.ParameterHandler getDataOutputPortParameter(
			Element dataOutputElement, ActionDefinitionHandler.PortDefinitionHandler actionPortDef,
			Element parameterBinding) {
		checkState(true);
		assert dataOutputElement != null;
		assert parameterBinding != null;
		// All three levels must exist, or the chained get throws NullPointerException.
		ActionDefinitionHandler.ParameterHandler result= fDataOutputPortParametersByOutputElementAndParameterBinding.get(dataOutputElement)
				.get(actionPortDef).get(parameterBinding);
		assert result != null;
		return result;
	}

	@Override
	void registerOutputElements(Collection<Element> outputElements,
			ChainTransformationContext chainTransformationContext) {
		// The inherited registration runs first, then each input's reachable outputs are computed
		// against the same collection.
		super.registerOutputElements(outputElements, chainTransformationContext);
		fillOutputElementsByInputElement(
				fOutputElementsByInputElement,
				outputElements,
				fInputElements,
				chainTransformationContext);
		// In debug runs every output element must be reached from at least one input; any output
		// left over makes the call fail with a RuntimeException.
		if (ChainTransformation.DEBUG) {
			Set<Element> outputElementsTemp= Sets.newHashSet(outputElements);
			for (Map.Entry<Element, Element> entry : fOutputElementsByInputElement.entries()) {
				Element reachedElement= entry.getValue();
				assert outputElements.contains(reachedElement);
				outputElementsTemp.remove(reachedElement);
			}
			if (!outputElementsTemp.isEmpty()) {
				throw new RuntimeException("There are output elements not reached!");
			}
		}
	}

	private static void fillOutputElementsByInputElement(Multimap<Element, Element> outputElementsByInputElement,
			Collection<Element> allOutputElements, Collection<Element> inputElements,
			final ChainTransformationContext chainTransformationContext) {
		for (Element inputElement : inputElements) {
			// Each input gets a fresh visited set, so shared downstream elements are not hidden:
			// if inputs A and B both lead to output O, O is recorded under A and under B.
			final Set<Element> visited= Sets.newHashSet();
			final Set<Element> reachableElements= Sets.newHashSet();
			populateReachableOutputs(
					reachableElements,
					inputElement,
					allOutputElements,
					chainTransformationContext,
					visited);
			outputElementsByInputElement.putAll(inputElement, reachableElements);
		}
	}

	private static void populateReachableOutputs(Collection<Element> reachableOutputs,
			Element element, Collection<Element> allOutputElements,
			ChainTransformationContext chainTransformationContext,
			Set<Element> visited) {
		// The visited set stops the walk on cycles and keeps each element from being handled twice
		// for one input.
		if (visited.contains(element)) {
			return;
		}
		visited.add(element);
		
		// Any visited element, the start included, is recorded when it is one of the outputs; the
		// visited check above makes the assertion hold.
		if (allOutputElements.contains(element)) {
			assert !reachableOutputs.contains(element);
			reachableOutputs.add(element);
		}
		// Follow every logical flow except data flows
		for (Element exitingFlow : AbstractNodeTransformation.collectOutgoingFlowsLogically(element)) {
			PreTransformer.FlowType flowType= PreTransformer.FlowType.getByQualifiedName(exitingFlow.getQualifiedName());
			assert flowType != null;
			// Data flows are not followed, so an output reached only through a data flow is not
			// attributed to this input.
			if (flowType != PreTransformer.FlowType.DATA_FLOW) {
				Element targetLogically= chainTransformationContext.incomingFlows
						.getTargetLogically(exitingFlow);
				populateReachableOutputs(reachableOutputs, targetLogically, allOutputElements,
						chainTransformationContext, visited);
			}
		}
	}

	public Collection<Element> getOutputElements(Element inputElement) {
		checkState(true);
		// Returns an empty collection for an input that reaches no output or was never registered.
		return fOutputElementsByInputElement.get(inputElement);
	}
}
