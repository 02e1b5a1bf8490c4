/*
 * Builds an index of parameter couplings among model elements once, in the constructor, and
 * answers lookups from it afterwards. init collects parameter flows, plugin components and
 * variables from the given models and their descendants. It turns flow bindings,
 * variable-to-component references and each component's own output and input parameters into
 * WebMLDocCoupling objects. register files each coupling once, under its source element and under
 * its target element; getCouplings and getUnitParameter only read those maps. The progress monitor
 * is started with the number of collected elements plus one.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.modeldoc.WebMLDocCoupling;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helper class that can calculate the couplings for a list of models.
 */
public final class WebMLDocCouplingHelper {

	/** The source params. */
	private final Map<IWebMLElement, Set<WebMLDocCoupling>> sourceParams = Maps.newHashMap();

	/** The target params. */
	private final Map<IWebMLElement, Set<WebMLDocCoupling>> targetParams = Maps.newHashMap();

	/** The outgoing params. */
	private final Map<IPluginComponent<?>, Set<WebMLDocCoupling.UnitParameter>> outgoingParams = Maps.newHashMap();

	/**
	 * Instantiates a new web ml doc coupling helper.
	 * 
	 * @param projectDir
	 *            the project dir
	 * @param webProject
	 *            the web project
	 * @param models
	 *            the models
	 * @param modelDocContextCreationMonitor
	 *            the model doc context creation monitor
	 */
	public WebMLDocCouplingHelper(String projectDir, IWebProject webProject, List<IMFElement> models, IProgressMonitor modelDocContextCreationMonitor) {
		// All three maps are filled here, and the public methods only read them afterwards.
		init(projectDir, webProject, models, modelDocContextCreationMonitor);
	}

	/**
	 * Collects the couplings of the supplied models.
	 * 
	 * @param projectDir
	 *            the project dir
	 * @param webProject
	 *            the web project
	 * @param models
	 *            the models
	 * @param modelDocContextCreationMonitor
	 *            the model doc context creation monitor
	 */
	private void init(String projectDir, IWebProject webProject, List<IMFElement> models, IProgressMonitor modelDocContextCreationMonitor) {
		// One helper instance serves all three passes below, because it resolves both the
		// parameter sets and the expanded automatic bindings.
		CouplingParameterHelper couplingHelper = new CouplingParameterHelper(projectDir);
		// Sets are used so that an element reached both as a model and as a descendant of another
		// model is processed once.
		Set<IParameterFlow> flows = Sets.newHashSet();
		Set<IMFElement> units = new HashSet<IMFElement>();
		Set<IMFElement> vars = new HashSet<IMFElement>();

		for (final IMFElement model : models) {
			if (model instanceof IParameterFlow) {
				flows.add((IParameterFlow) model);
			}

			if (model instanceof IPluginComponent) {
				units.add(model);
			}

			if (model instanceof IVariable) {
				vars.add(model);
			}

			// Descendant flows and elements are added as well, so passing a container model covers
			// everything inside it.
			flows.addAll(Flows.getOutgoingFlowsDeeply(model));
			units.addAll(model.selectElements(".//*[self::ViewComponents or self::Operations]/*"));
			vars.addAll(model.selectElements(".//Variable"));
		}

		// Each loop reports worked(1) exactly once per element on every path, so this method
		// reports all of the work except the extra unit.
		final int steps = flows.size() + vars.size() + units.size() + 1;

		modelDocContextCreationMonitor.beginTask(WebMLDocCouplingHelper.class.getSimpleName() + " Creation", steps);

		Set<WebMLDocCoupling> couplings = new HashSet<WebMLDocCoupling>();
		for (IParameterFlow flow : flows) {
			ISourceParameterFlowElement sourceElement = flow.getSourceElement();
			IWebMLElement target = flow.getTargetElement();
			// A flow with a missing end produces no coupling but still counts toward progress.
			if (sourceElement == null || target == null) {
				modelDocContextCreationMonitor.worked(1);
				continue;
			}

			Set<IParameterBinding> parameterBindings = Sets.newHashSet();
			// With automatic coupling, the helper derives the bindings instead of reading the
			// flow's explicit binding list.
			if ("true".equals(flow.valueOf("@automaticCoupling"))) {
				parameterBindings.addAll(couplingHelper.getExpandedParameterBindings(flow));
			} else {
				parameterBindings.addAll(flow.getParameterBindingList());
			}

			if (parameterBindings.isEmpty()) {
				modelDocContextCreationMonitor.worked(1);
				continue;
			}

			for (IParameterBinding parameterBinding : parameterBindings) {
				// The target is resolved first, so a binding whose target cannot be resolved skips
				// the source-chain walk entirely.
				WebMLDocCoupling.TargetParam targetParam = createTargetParam(parameterBinding, flow, couplingHelper);
				if (targetParam == null) {
					continue;
				}
				// Each binding gets a fresh flow list and visited set, so chains followed for
				// different bindings never share state.
				List<IParameterFlow> navigatedFlows = Lists.newArrayList();
				WebMLDocCoupling.SourceParam sourceParam = createSourceParam(parameterBinding, flow, navigatedFlows, new HashSet<IParameterBinding>(),
						couplingHelper);

				if (sourceParam != null) {
					register(sourceParam, targetParam, navigatedFlows, couplings);
				}
			}

			modelDocContextCreationMonitor.worked(1);
		}

		// Links a variable to the output parameter of the component it names through its page
		// component id and @parameter.
		for (final IMFElement elem : vars) {
			if (elem instanceof IVariable) {
				final IVariable var = (IVariable) elem;
				String pagetComponentId = var.getPageComponentId();
				String parameterName = var.valueOf("@parameter");

				if (!StringUtils.isEmpty(pagetComponentId) && !StringUtils.isEmpty(parameterName)) {
					IMFElement component = var.getElementById(pagetComponentId);
					if (component instanceof IPluginComponent) {
						IPluginComponent<?> source = (IPluginComponent<?>) component;
						CouplingParameterHelper.ParameterSet sourceParameterSet = couplingHelper.getParameterSet(source, false);
						// If the component has no output parameter set, param stays null and the
						// variable gets no coupling.
						CouplingParameterHelper.Param param = (sourceParameterSet != null) && !StringUtils.isEmpty(parameterName) ? sourceParameterSet
								.getParamByName(parameterName) : null;
						if (param != null) {
							WebMLDocCoupling.SourceParam sourceParam = new WebMLDocCoupling.SourceParam(createUnitParameter(param), webProject);
							WebMLDocCoupling.TargetParam targetParam = new WebMLDocCoupling.TargetParam(var);
							// There are no navigated flows here, so register substitutes an empty
							// list.
							register(sourceParam, targetParam, null, couplings);
						}
					}
				}
			}
			modelDocContextCreationMonitor.worked(1);
		}

		// Registers every output parameter as a source-only coupling and every input parameter as
		// a target-only coupling, so unconnected parameters are still listed.
		for (final IMFElement elem : units) {
			if (elem instanceof IPluginComponent) {
				final IPluginComponent<?> pluginComponent = (IPluginComponent<?>) elem;
				final CouplingParameterHelper.ParameterSet sourceParameterSet = couplingHelper.getParameterSet(pluginComponent, false);

				if (sourceParameterSet != null) {
					Set<WebMLDocCoupling.UnitParameter> outgoingSet = new HashSet<WebMLDocCoupling.UnitParameter>();
					for (CouplingParameterHelper.Param param : sourceParameterSet.getParams()) {
						WebMLDocCoupling.UnitParameter unitParam = createUnitParameter(param);
						WebMLDocCoupling.SourceParam sourceParam = new WebMLDocCoupling.SourceParam(unitParam, webProject);
						// With a null target, this coupling reaches only the sourceParams index.
						register(sourceParam, null, null, couplings);
						outgoingSet.add(unitParam);
					}

					// Only view components keep their output parameters for getUnitParameter;
					// operations are registered but never stored there.
					if (elem instanceof IViewComponent) {
						outgoingParams.put(pluginComponent, outgoingSet);
					}
				}

				final CouplingParameterHelper.ParameterSet targetParameterSet = couplingHelper.getParameterSet(pluginComponent, true);
				if (targetParameterSet != null) {
					for (CouplingParameterHelper.Param param : targetParameterSet.getParams()) {
						WebMLDocCoupling.UnitParameter unitParam = createUnitParameter(param);
						WebMLDocCoupling.TargetParam targetParam = new WebMLDocCoupling.TargetParam(unitParam, webProject);
						// With a null source, this coupling reaches only the targetParams index.
						register(null, targetParam, null, couplings);
					}
				}
			}

			modelDocContextCreationMonitor.worked(1);
		}

	}

	/**
	 * Register.
	 * 
	 * @param sourceParam
	 *            the source param
	 * @param targetParam
	 *            the target param
	 * @param navigatedLinks
	 *            the navigated links
	 * @param couplings
	 *            the couplings
	 */
	private void register(WebMLDocCoupling.SourceParam sourceParam, WebMLDocCoupling.TargetParam targetParam, List<IParameterFlow> navigatedLinks,
			Set<WebMLDocCoupling> couplings) {
		// A null list is replaced with an empty one, so every coupling carries a list.
		WebMLDocCoupling webMLDocCoupling = new WebMLDocCoupling(sourceParam, targetParam, navigatedLinks != null ? navigatedLinks : new ArrayList<IParameterFlow>());

		// Duplicates, as judged by the coupling's own equality, return early, so each coupling is
		// filed at most once per map.
		if (couplings.contains(webMLDocCoupling)) {
			return;
		}
		couplings.add(webMLDocCoupling);

		// A side that is null or has no referred element is not indexed; the coupling then lives
		// only in the local couplings set and the other map.
		IWebMLElement elem = sourceParam != null ? sourceParam.getReferredElement() : null;
		if (elem != null) {
			Set<WebMLDocCoupling> set = sourceParams.get(elem);
			if (set == null) {
				set = new HashSet<WebMLDocCoupling>();
				sourceParams.put(elem, set);
			}
			set.add(webMLDocCoupling);
		}
		elem = targetParam != null ? targetParam.getReferredElement() : null;

		if (elem != null) {
			Set<WebMLDocCoupling> set = targetParams.get(elem);
			if (set == null) {
				set = new HashSet<WebMLDocCoupling>();
				targetParams.put(elem, set);
			}
			set.add(webMLDocCoupling);
		}

	}

	/**
	 * Returns the couplings for the supplied elements
	 * 
	 * @param element
	 *            the element
	 * @param inputFlag
	 *            if set to {@code true}, the coupling of the element as target will
	 *            be delivered, otherwise if set to {@code false} the couplings of
	 *            the element as source will be returned
	 * @return an unmodifiable set of couplings
	 */
	public final Set<WebMLDocCoupling> getCouplings(IWebMLElement element, boolean inputFlag) {
		// inputFlag true reads the target index, meaning couplings that flow into the element.
		final Map<IWebMLElement, Set<WebMLDocCoupling>> map = inputFlag ? targetParams : sourceParams;
		final Set<WebMLDocCoupling> set = map.get(element);

		if (set == null) {
			// An element with no couplings gets an empty set, never null.
			return Collections.emptySet();
		}

		// Callers receive a read-only view that is backed by the internal set.
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Gets the unit parameter.
	 * 
	 * @param unit
	 *            the unit
	 * @param parameterName
	 *            the parameter name
	 * 
	 * @return the unit parameter
	 */
	public final WebMLDocCoupling.UnitParameter getUnitParameter(IPluginComponent<?> unit, String parameterName) {
		// A blank name or a null unit returns null without a lookup.
		if (StringUtils.isBlank(parameterName) || unit == null) {
			return null;
		}

		// Only view components are present in outgoingParams, so other units always yield null;
		// the set is scanned linearly and the first name match wins.
		Set<WebMLDocCoupling.UnitParameter> set = outgoingParams.get(unit);
		if (set != null && !set.isEmpty()) {
			for (WebMLDocCoupling.UnitParameter unitParameter : set) {
				if (parameterName.equals(unitParameter.name)) {
					return unitParameter;
				}
			}
		}

		return null;
	}

	/**
	 * Creates the source param.
	 * 
	 * @param parameterBinding
	 *            the parameter binding
	 * @param flow
	 *            the flow
	 * @param navigatedFlows
	 *            the navigated flows
	 * @param visitedParameterBindings
	 *            the visited parameter bindings
	 * @param couplingHelper
	 *            the coupling helper
	 * 
	 * @return the web ml doc coupling. source param
	 */
	private static final WebMLDocCoupling.SourceParam createSourceParam(final IParameterBinding parameterBinding, final IParameterFlow flow,
			List<IParameterFlow> navigatedFlows, Set<IParameterBinding> visitedParameterBindings, CouplingParameterHelper couplingHelper) {

		// The binding is marked visited before any recursion, so a cycle of
		// @sourceParameterBinding references ends instead of looping.
		visitedParameterBindings.add(parameterBinding);
		// Prepending keeps the list ordered from the origin flow to the coupled flow. For example,
		// a binding on flow B that refers to a binding on flow A gives [B], then [A, B].
		navigatedFlows.add(0, flow);
		final ISourceParameterFlowElement sourceElement = flow.getSourceElement();
		final String sourceName = parameterBinding.valueOf("@source");

		CouplingParameterHelper.ParameterSet sourceParameterSet = null;
		try {
			// A failure is printed and treated as having no parameter set, so the method falls
			// through to the binding-reference and constant checks.
			sourceParameterSet = couplingHelper.getParameterSet(sourceElement, false);
		} catch (final Throwable e) {
			final Exception exc = new Exception("Could not create " + WebMLDocCoupling.SourceParam.class + " for the following parameter binding\n"
					+ parameterBinding, e);
			exc.printStackTrace();
		}
		final CouplingParameterHelper.Param sourceParam = (sourceParameterSet != null) && !StringUtils.isEmpty(sourceName) ? sourceParameterSet
				.getParamByName(sourceName) : null;

		// The sources are tried in order: the named source parameter, then a referenced upstream
		// binding, then a constant or blank value.
		if (sourceParam != null) {
			return new WebMLDocCoupling.SourceParam(createUnitParameter(sourceParam), flow.getWebProject());
		}

		String sourceParameterBinding = parameterBinding.valueOf("@sourceParameterBinding");

		if ((sourceParam == null) && !StringUtils.isEmpty(sourceParameterBinding)) {
			// The referenced binding's parent is taken as its flow, and the recursion continues
			// from that flow's source element.
			IParameterBinding referredBinding = (IParameterBinding) parameterBinding.getElementById(sourceParameterBinding);

			// If the reference is missing or was already visited, the method falls through to the
			// constant check.
			if ((referredBinding != null) && !visitedParameterBindings.contains(referredBinding)) {
				return createSourceParam(referredBinding, (IParameterFlow) referredBinding.getParentElement(), navigatedFlows, visitedParameterBindings,
						couplingHelper);
			}
		}

		String constant = parameterBinding.valueOf("@sourceValue");
		String blank = parameterBinding.valueOf("@blank");

		// When @blank is "true", the @sourceValue read is passed on unchanged, so a blank binding
		// yields a constant source unless that value is null. Otherwise an empty value becomes
		// null and the method returns null.
		if (!StringUtils.isEmpty(constant) || !StringUtils.isEmpty(blank)) {
			boolean isBlank = "true".equals(blank);

			if (!isBlank && StringUtils.isEmpty(constant)) {
				constant = null;
			}

			if (constant != null) {
				// The source element is cast to IWebMLElement only to obtain the project for the
				// constant source.
				return new WebMLDocCoupling.SourceParam(constant, ((IWebMLElement) sourceElement).getWebProject());
			}
		}

		return null;
	}

	/**
	 * Creates the target param.
	 * 
	 * @param parameterBinding
	 *            the parameter binding
	 * @param flow
	 *            the flow
	 * @param couplingHelper
	 *            the coupling helper
	 * 
	 * @return the web ml doc coupling. target param
	 */
	private static final WebMLDocCoupling.TargetParam createTargetParam(final IParameterBinding parameterBinding, final IParameterFlow flow,
			CouplingParameterHelper couplingHelper) {
		// Mirrors createSourceParam on the target side: it tries the flow target's input parameter
		// named by @target first, then a variable named by @targetVariable.
		final IWebMLElement target = flow.getTargetElement();
		final String targetName = parameterBinding.valueOf("@target");

		CouplingParameterHelper.ParameterSet targetParameterSet = null;
		try {
			targetParameterSet = couplingHelper.getParameterSet(target, true);
		} catch (final Throwable e) {
			final Exception exc = new Exception("Could not create " + WebMLDocCoupling.TargetParam.class + " for the following parameter binding\n"
					+ parameterBinding, e);
			exc.printStackTrace();
		}
		// If the lookup failed, or the binding names no target, this stays null and the variable
		// fallback is tried.
		final CouplingParameterHelper.Param targetParam = (targetParameterSet != null) && !StringUtils.isEmpty(targetName) ? targetParameterSet
				.getParamByName(targetName) : null;

		if (targetParam != null) {
			return new WebMLDocCoupling.TargetParam(createUnitParameter(targetParam), flow.getWebProject());
		}

		String targetVariable = parameterBinding.valueOf("@targetVariable");

		if (!StringUtils.isEmpty(targetVariable)) {
			// The id is resolved from the binding and cast to a variable; an unknown id returns
			// null.
			final IVariable variable = (IVariable) parameterBinding.getElementById(targetVariable);
			if (variable != null) {
				return new WebMLDocCoupling.TargetParam(variable);
			}
		}
		return null;
	}

	/**
	 * Creates the unit parameter.
	 * 
	 * @param param
	 *            the param
	 * 
	 * @return the web ml doc coupling. unit parameter
	 */
	private static final WebMLDocCoupling.UnitParameter createUnitParameter(CouplingParameterHelper.Param param) {
		// Copies the four helper fields into the coupling model's parameter type, so both source
		// and target sides share one representation.
		return new WebMLDocCoupling.UnitParameter(param.name, param.label, param.type, param.ownerUnitId);
	}

}
