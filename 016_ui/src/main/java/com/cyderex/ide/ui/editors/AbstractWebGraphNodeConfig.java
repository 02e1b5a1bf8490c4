/*
 * Supplies the children and parameter-flow connections of web model elements for the graph. For
 * children, each container interface an element implements appends its list in a fixed order, so
 * an element implementing several interfaces gets their lists concatenated. All three overrides
 * return an empty list for module definition containers and definitions bags. The connection
 * methods gather outgoing or incoming flows and check that each flow's kind matches the kind of
 * its endpoint. A flow that fails the check is logged as a warning and left out, and the remaining
 * flows are still returned.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodePresentation;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.ide.model.IAbstractPageContainer;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IMasterContainerContainer;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponentContainer;
import com.cyderex.ide.model.IPortContainer;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetDataFlowElement;
import com.cyderex.ide.model.ITargetErrorFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.ITargetSuccessFlowElement;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

/**
 * Graph node configuration providing children and flow connections of web model elements.
 */
public abstract class AbstractWebGraphNodeConfig extends AbstractMFGraphNodeConfig {

	/**
	 * Creates a new instance.
	 *
	 * @param modelPresentation passed reference
	 */
	public AbstractWebGraphNodeConfig(IMFGraphNodePresentation modelPresentation) {
		super(modelPresentation);
	}

	@Override
	protected List<?> doGetModelChildren(IMFElement model,
			IModelChildrenBuilderContext context) {
		List<Object> children = Lists.newArrayList();

		// The returned list is always new and mutable. Module definition containers and
		// definitions bags stop here and show no children.
		if(model instanceof IModuleDefinitionContainer ||
				(model instanceof IDefinitionsBag)) return children;
		fillNodeChildren(model, children);
		return children;
	}

	/**
	 * The checks are independent ifs, not else-ifs. For example, an element that is both an
	 * IAreaContainer and an IPageContainer yields its areas followed by its pages. The
	 * IModuleDefinitionContainer branch matters only for direct calls, because the override above
	 * returns before reaching it.
	 */
	static void fillNodeChildren(IMFElement model, List children) {
		if (model instanceof IAreaContainer) {
			children.addAll(((IAreaContainer) model).getAreaList());
		}
		if (model instanceof IPageContainer) {
			children.addAll(((IPageContainer) model).getPageList());
		}
		if(model instanceof IScreenSetContainer) {
			children.addAll(((IScreenSetContainer) model).getScreenSetList());
		}
		if(model instanceof IScreenContainer) {
			children.addAll(((IScreenContainer) model).getScreenList());
		}
		if(model instanceof IToolbarContainer) {
			children.addAll(((IToolbarContainer) model).getToolbarList());
		}
		if(model instanceof IMasterContainerContainer) {
			children.addAll(((IMasterContainerContainer) model).getMasterContainerList());
		}
		if(model instanceof IAbstractPageContainer) {
			children.addAll(((IAbstractPageContainer) model).getAbstractPageList());
		}
		if(model instanceof IAlternativeContainer) {
			children.addAll(((IAlternativeContainer) model).getAlternativeList());
		}
		if(model instanceof IPluginComponentContainer) {
			children.addAll(((IPluginComponentContainer) model).getPluginComponentList());
		}
		if(model instanceof IActionContainer) {
			children.addAll(((IActionContainer) model).getActionList());
		}
		if(model instanceof IModuleContainer) {
			children.addAll(((IModuleContainer) model).getModuleList());
		}
		if(model instanceof IPortContainer) {
			children.addAll(((IPortContainer) model).getPortList());
		}
		if(model instanceof IEventsContainer) {
			children.addAll(((IEventsContainer) model).getEventList());
		}
		if(model instanceof IGenericModuleDefinition) {
			children.addAll(((IGenericModuleDefinition) model).getPortDefinitionList());
		}
		// For a module definition container, the children are packages, then action definitions,
		// then content module definitions, then hybrid module definitions, in that order.
		if (model instanceof IModuleDefinitionContainer) {
			IModuleDefinitionContainer moduleDefinitionContainer = (IModuleDefinitionContainer) model;
			children.addAll(moduleDefinitionContainer.getModulePackageList());
			children.addAll(moduleDefinitionContainer.getActionDefinitionList());
			children.addAll(moduleDefinitionContainer.getContentModuleDefinitionList());
			children.addAll(moduleDefinitionContainer.getHybridModuleDefinitionList());
		}
	}


	@Override
	public List<?> getModelSourceConnections(IMFElement model) {
		List<Object> children = Lists.newArrayList();
		// This uses the same exclusion as doGetModelChildren, so these elements show no outgoing
		// edges either.
		if(model instanceof IModuleDefinitionContainer ||
				(model instanceof IDefinitionsBag)) return children;
		fillSourceConnections(model, children);
		return children;
	}

	/**
	 * Fills the connections list.
	 *
	 * @param modelElem tag element
	 * @param connections output parameter list
	 */
	public static void fillSourceConnections(IMFElement modelElem, List connections) {
		// Elements that cannot be the source of a parameter flow add nothing.
		if (!(modelElem instanceof ISourceParameterFlowElement)) {
			return;
		}
		try {
			Iterable<? extends IParameterFlow> flows = ((ISourceParameterFlowElement)modelElem).getOutgoingParameterFlowList();
			for (IParameterFlow flow : flows) {
				try {
					ITargetParameterFlowElement targetElement = flow.getTargetElement();
					// Each flow kind requires a matching target type. For example, an IDataFlow
					// whose target is not an ITargetDataFlowElement throws. The inner catch logs
					// it and skips only that flow. A flow of none of the four kinds is added
					// without any check.
					if (((flow instanceof IDataFlow) && !(targetElement instanceof ITargetDataFlowElement)) ||
						((flow instanceof INavigationFlow) && !(targetElement instanceof ITargetNavigationFlowElement)) ||
						((flow instanceof ISuccessFlow) && !(targetElement instanceof ITargetSuccessFlowElement)) ||
						((flow instanceof IErrorFlow) && !(targetElement instanceof ITargetErrorFlowElement))) {
						throw new RuntimeException("Invalid target element for flow "+flow+"\n"+
																		"target:\n"+targetElement);
					}
					connections.add(flow);
				}
				catch (Throwable exception) {
					Logs.logWarning(exception,
						WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable exception) {
			// This catches failures while obtaining or iterating the flow list. Flows added before
			// the failure stay in the list.
			Logs.logWarning(exception,
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public List<?> getModelTargetConnections(IMFElement model) {
		List<Object> children = Lists.newArrayList();
		if(model instanceof IModuleDefinitionContainer ||
				(model instanceof IDefinitionsBag)) return children;
		fillTargetConnections(model, children);
		return children;
	}

	private static void fillTargetConnections(IMFElement modelElem, List connections) {
		// Elements that cannot be the target of a parameter flow add nothing.
		if (!(modelElem instanceof ITargetParameterFlowElement)) return;
		try {
			Iterable<? extends IParameterFlow> parameterFlows = ((ITargetParameterFlowElement)modelElem).getIncomingParameterFlowList();
			// arrange data/navigation/etc edges
			for (IParameterFlow flow : parameterFlows) {
				try{
				ISourceParameterFlowElement sourceElement = flow.getSourceElement();

				// This mirrors the source-side check from the target's end. checkState throws
				// IllegalStateException with the flow and source element substituted for the two
				// %s markers.
				if (flow instanceof IDataFlow)
					Preconditions.checkState(
						(sourceElement instanceof ISourceDataFlowElement),
						"Invalid source element for %s:\n"
							+ "Parent:%s ", flow, sourceElement);
				if (flow instanceof INavigationFlow)
					Preconditions.checkState(
						(sourceElement instanceof ISourceNavigationFlowElement),
						"Invalid source element for %s:\n"
							+ "Parent:%s ", flow, sourceElement);
				if (flow instanceof ISuccessFlow)
					Preconditions.checkState(
						(sourceElement instanceof ISourceSuccessFlowElement),
						"Invalid source element for %s:\n"
							+ "Parent:%s ", flow, sourceElement);
				if (flow instanceof IErrorFlow)
					Preconditions.checkState(
						(sourceElement instanceof ISourceErrorFlowElement),
						"Invalid source element for %s:\n"
							+ "Parent:%s ", flow, sourceElement);
					// Reached only when every check that applies has passed. A mismatch jumps to
					// the catch, so that flow is logged and left out.
					connections.add(flow);
				}
				catch (Throwable exception) {
					Logs.logWarning(exception,
						WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable exception) {
			Logs.logWarning(exception,
					WRUIPlugin.getDefault().getBundle());
		}
	}
}
