/*
 * Builds three read-only lookup tables that tell the generic MF editors how to handle each model
 * interface: graph node configs, graph connection configs and outline tree node configs, all keyed
 * by the interface's Class object. The static block fills local HashMaps with one new config
 * object per interface and publishes unmodifiable views only after all three are filled, so the
 * public fields stay null until that block ends. Each nested config bundles factory methods that
 * return a new figure, edit policy, direct-edit handler, double-click handler or reconnect command
 * on every call. Container configs pass GRAPH_NODE_CONFIGS or TREE_NODE_CONFIGS into the edit
 * policies they create, so those policies receive these same tables.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.AbstractMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodePresentation;
import com.cyderex.commons.mf.ui.editors.IModelChildrenBuilderContext;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.commands.ReconnectDataFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectDataFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectErrorFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectErrorFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectSuccessFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectSuccessFlowTargetCommand;
import com.cyderex.ide.ui.editpolicies.BoundaryEventEditPolicy;
import com.cyderex.ide.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebViewXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.ActionFigure;
import com.cyderex.ide.ui.figures.AlternativeFigure;
import com.cyderex.ide.ui.figures.AreaFigure;
import com.cyderex.ide.ui.figures.DataFlowOMLFigure;
import com.cyderex.ide.ui.figures.DefinitionsRootFigure;
import com.cyderex.ide.ui.figures.ErrorEventFigure;
import com.cyderex.ide.ui.figures.ErrorFlowFigure;
import com.cyderex.ide.ui.figures.ErrorPortDefinitionFigure;
import com.cyderex.ide.ui.figures.FooGraphNodeFigure;
import com.cyderex.ide.ui.figures.GenericModuleDefinitionRootFigure;
import com.cyderex.ide.ui.figures.InputPortDefinitionFigure;
import com.cyderex.ide.ui.figures.InputPortFigure;
import com.cyderex.ide.ui.figures.JumpEventFigure;
import com.cyderex.ide.ui.figures.LandingEventFigure;
import com.cyderex.ide.ui.figures.MasterContainerFigure;
import com.cyderex.ide.ui.figures.ModuleFigure;
import com.cyderex.ide.ui.figures.NavigationFlowFigure;
import com.cyderex.ide.ui.figures.OnLoadEventFigure;
import com.cyderex.ide.ui.figures.OnSelectEventFigure;
import com.cyderex.ide.ui.figures.OnSubmitEventFigure;
import com.cyderex.ide.ui.figures.OutputPortDefinitionFigure;
import com.cyderex.ide.ui.figures.OutputPortFigure;
import com.cyderex.ide.ui.figures.PanelFigure;
import com.cyderex.ide.ui.figures.PluginEventFigureFactory;
import com.cyderex.ide.ui.figures.SetContextEventFigure;
import com.cyderex.ide.ui.figures.SuccessEventFigure;
import com.cyderex.ide.ui.figures.SuccessFlowFigure;
import com.cyderex.ide.ui.figures.SuccessPortDefinitionFigure;
import com.cyderex.ide.ui.figures.UnitFigureFactory;
import com.cyderex.ide.ui.viewers.DefaultWebMLGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLBoundaryGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;
import com.cyderex.ide.ui.viewers.WebMLXYGraphNodePresentation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Has only static state and nested config types; every config object is created once in the static
 * block and then shared by every editor that reads these maps.
 */
public final class DefinitionsEditorConfigs {
	/**
	 * Graph configs for 30 node interfaces, from the two definition bags down to input and output
	 * ports. Every nested graph node config returns a WebMLGraphicalNodeEditPolicy, and most XY
	 * containers hand this very map to WebViewXYLayoutEditPolicy.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	/**
	 * Configs for the four flow kinds drawn as connections; the same four interfaces are also
	 * keyed in TREE_NODE_CONFIGS but never in GRAPH_NODE_CONFIGS.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	/**
	 * Tree configs for 45 interfaces: every key of GRAPH_NODE_CONFIGS plus 15 more that appear
	 * only in the outline, such as variables, condition expressions, properties, rules, sub-units,
	 * parameters and the four flows.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;

	static {
		// Kept as a local mutable HashMap so that only the unmodifiable view escapes; after class
		// initialization nothing can add or replace a config. Keys are the model interfaces
		// themselves, so get() with an implementing class instead of the interface Class object
		// finds nothing. The raw Map cast on each put skips generic checking of the entry, so a
		// value of the wrong type would surface only when a caller reads and uses it. A repeated
		// key would silently replace the earlier entry, as HashMap.put does.
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = Maps.newHashMap();
		((Map) graphNodeMap).put(IModuleDefinitionsBag.class, new ModuleDefinitionsBagGraphNodeConfig());
		((Map) graphNodeMap).put(IActionDefinitionsBag.class, new ActionDefinitionsBagGraphNodeConfig());
		((Map) graphNodeMap).put(IModuleView.class, new ModuleViewGraphNodeConfig());
		((Map) graphNodeMap).put(IModulePackage.class, new ModulePackageGraphNodeConfig());
		((Map) graphNodeMap).put(IContentModuleDefinition.class, new ContentModuleDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IHybridModuleDefinition.class, new HybridModuleDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IActionDefinition.class, new ActionDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IArea.class, new AreaGraphNodeConfig());
		((Map) graphNodeMap).put(IMasterContainer.class, new MasterContainerGraphNodeConfig());
		((Map) graphNodeMap).put(IPage.class, new PageGraphNodeConfig());
		((Map) graphNodeMap).put(IAlternative.class, new AlternativeGraphNodeConfig());
		((Map) graphNodeMap).put(IViewComponent.class, new ViewComponentGraphNodeConfig());
		((Map) graphNodeMap).put(IOperation.class, new OperationGraphNodeConfig());
		((Map) graphNodeMap).put(IPluginEvent.class, new PluginEventGraphNodeConfig());
		((Map) graphNodeMap).put(IAction.class, new ActionGraphNodeConfig());
		((Map) graphNodeMap).put(IModule.class, new ModuleGraphNodeConfig());
		((Map) graphNodeMap).put(IInputPortDefinition.class, new InputPortDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IOutputPortDefinition.class, new OutputPortDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(ISuccessPortDefinition.class, new SuccessPortDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IErrorPortDefinition.class, new ErrorPortDefinitionGraphNodeConfig());
		((Map) graphNodeMap).put(IJumpEvent.class, new JumpEventGraphNodeConfig());
		((Map) graphNodeMap).put(ILandingEvent.class, new LandingEventGraphNodeConfig());
		((Map) graphNodeMap).put(IOnSubmitEvent.class, new OnSubmitEventGraphNodeConfig());
		((Map) graphNodeMap).put(IOnSelectEvent.class, new OnSelectEventGraphNodeConfig());
		((Map) graphNodeMap).put(IOnLoadEvent.class, new OnLoadEventGraphNodeConfig());
		((Map) graphNodeMap).put(ISetContextEvent.class, new SetContextEventGraphNodeConfig());
		((Map) graphNodeMap).put(ISuccessEvent.class, new SuccessEventGraphNodeConfig());
		((Map) graphNodeMap).put(IErrorEvent.class, new ErrorEventGraphNodeConfig());
		((Map) graphNodeMap).put(IInputPort.class, new InputPortGraphNodeConfig());
		((Map) graphNodeMap).put(IOutputPort.class, new OutputPortGraphNodeConfig());
		// The four connection configs differ only in the figure and the reconnect commands they
		// create; the constructor arguments and the layout policy are the same for all of them.
		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connMap = Maps.newHashMap();
		((Map) connMap).put(INavigationFlow.class, new NavigationFlowConnectionConfig());
		((Map) connMap).put(ISuccessFlow.class, new SuccessFlowConnectionConfig());
		((Map) connMap).put(IErrorFlow.class, new ErrorFlowConnectionConfig());
		((Map) connMap).put(IDataFlow.class, new DataFlowConnectionConfig());
		// Typed puts work here without a raw cast because each value already matches the wildcard
		// IMFTreeNodeConfig type. The map is a HashMap, so iterating the published view does not
		// follow this insertion order.
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeMap = Maps.newHashMap();
		treeMap.put(IModuleDefinitionsBag.class, new ModuleDefinitionsBagTreeNodeConfig());
		treeMap.put(IActionDefinitionsBag.class, new ActionDefinitionsBagTreeNodeConfig());
		treeMap.put(IModuleView.class, new ModuleViewTreeNodeConfig());
		treeMap.put(IModulePackage.class, new ModulePackageTreeNodeConfig());
		treeMap.put(IArea.class, new AreaTreeNodeConfig());
		treeMap.put(IMasterContainer.class, new MasterContainerTreeNodeConfig());
		treeMap.put(IContentModuleDefinition.class, new ContentModuleDefinitionTreeNodeConfig());
		treeMap.put(IActionDefinition.class, new ActionDefinitionTreeNodeConfig());
		treeMap.put(IHybridModuleDefinition.class, new HybridModuleDefinitionTreeNodeConfig());
		treeMap.put(IVariable.class, new VariableTreeNodeConfig());
		treeMap.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
		treeMap.put(IProperty.class, new PropertyTreeNodeConfig());
		treeMap.put(IAlternative.class, new AlternativeTreeNodeConfig());
		treeMap.put(IPage.class, new PageTreeNodeConfig());
		treeMap.put(IPluginEvent.class, new PluginEventTreeNodeConfig());
		treeMap.put(ISubEvent.class, new SubEventTreeNodeConfig());
		treeMap.put(IVRule.class, new VRuleTreeNodeConfig());
		treeMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
		treeMap.put(IViewComponent.class, new ViewComponentTreeNodeConfig());
		treeMap.put(IOperation.class, new OperationTreeNodeConfig());
		treeMap.put(IParameterBinding.class, new ParameterBindingTreeNodeConfig());
		treeMap.put(INavigationFlow.class, new NavigationFlowTreeNodeConfig());
		treeMap.put(ISuccessFlow.class, new SuccessFlowTreeNodeConfig());
		treeMap.put(IErrorFlow.class, new ErrorFlowTreeNodeConfig());
		treeMap.put(IDataFlow.class, new DataFlowTreeNodeConfig());
		treeMap.put(ISubUnit.class, new SubUnitTreeNodeConfig());
		treeMap.put(IJumpEvent.class, new JumpEventTreeNodeConfig());
		treeMap.put(ILandingEvent.class, new LandingEventTreeNodeConfig());
		treeMap.put(IOnSelectEvent.class, new OnSelectEventTreeNodeConfig());
		treeMap.put(IOnSubmitEvent.class, new OnSubmitEventTreeNodeConfig());
		treeMap.put(IOnLoadEvent.class, new OnLoadEventTreeNodeConfig());
		treeMap.put(ISetContextEvent.class, new SetContextEventTreeNodeConfig());
		treeMap.put(ISuccessEvent.class, new SuccessEventTreeNodeConfig());
		treeMap.put(IErrorEvent.class, new ErrorEventTreeNodeConfig());
		treeMap.put(ILandingEventParameter.class, new LandingEventParameterTreeNodeConfig());
		treeMap.put(IJumpBackEventParameter.class, new JumpBackEventParameterTreeNodeConfig());
		treeMap.put(IAction.class, new ActionTreeNodeConfig());
		treeMap.put(IModule.class, new ModuleTreeNodeConfig());
		treeMap.put(IInputPort.class, new InputPortTreeNodeConfig());
		treeMap.put(IOutputPort.class, new OutputPortTreeNodeConfig());
		treeMap.put(IInputPortDefinition.class, new InputPortDefinitionTreeNodeConfig());
		treeMap.put(IOutputPortDefinition.class, new OutputPortDefinitionTreeNodeConfig());
		treeMap.put(ISuccessPortDefinition.class, new SuccessPortDefinitionTreeNodeConfig());
		treeMap.put(IErrorPortDefinition.class, new ErrorPortDefinitionTreeNodeConfig());
		treeMap.put(IPortDefinitionParameter.class, new PortDefinitionParameterTreeNodeConfig());
		// Publishing comes last. Until these three assignments run, the static fields are null,
		// which is why the nested configs read GRAPH_NODE_CONFIGS and TREE_NODE_CONFIGS only
		// inside factory methods that are called after class initialization, and never in their
		// constructors. Writes through the published views throw UnsupportedOperationException.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeMap);
		CONNECTION_CONFIGS = Collections.unmodifiableMap(connMap);
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeMap);
	}

	/**
	 * Graph config for the module definitions bag. It always draws the root figure and ignores the
	 * builder context, so the bag is expected to be the diagram's own root, not a node inside
	 * another diagram.
	 */
	private static final class ModuleDefinitionsBagGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ModuleDefinitionsBagGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		/**
		 * Copies the inherited children into a new list before adding to it, so the list returned
		 * by super is never changed in place. The inherited children come first, then whatever
		 * appendToList adds from the bag's graph generic modularization element list.
		 */
		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// The cast holds because this config is registered only under IModuleDefinitionsBag;
			// passing any other element type throws ClassCastException.
			IModuleDefinitionsBag moduleDefinitionsBag = (IModuleDefinitionsBag) modelElem;
			List<?> children = Lists.newArrayList(super.doGetModelChildren(modelElem, context));
			appendToList(children, moduleDefinitionsBag.getGraphGenericModularizationElementList());
			return children;
		}

		/**
		 * The figure is the same for every call, whatever the context; compare
		 * ModuleViewGraphNodeConfig, which switches figures depending on whether the element is
		 * the editor root.
		 */
		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new DefinitionsRootFigure();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * A plain DefaultLayoutEditPolicy, not the XY policy, so this root gets no
		 * GRAPH_NODE_CONFIGS passed to its layout policy.
		 */
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Twin of ModuleDefinitionsBagGraphNodeConfig for the action definitions bag: the same
	 * presentation, root figure, edit policies and child gathering, read from the
	 * IActionDefinitionsBag list instead.
	 */
	private static final class ActionDefinitionsBagGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ActionDefinitionsBagGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// Safe only because the map routes IActionDefinitionsBag elements here; another
			// element type fails the cast with ClassCastException.
			IActionDefinitionsBag actionDefinitionsBag = (IActionDefinitionsBag) modelElem;
			// The copy keeps super's list untouched while the bag's graph generic modularization
			// elements are added after the inherited children.
			List<?> children = Lists.newArrayList(super.doGetModelChildren(modelElem, context));
			appendToList(children, actionDefinitionsBag.getGraphGenericModularizationElementList());
			return children;
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new DefinitionsRootFigure();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * A module view is drawn two ways depending on where it is shown: as the diagram root when it
	 * is the element the graph editor is opened on, or as a compact node figure when it appears
	 * inside another diagram. Its children come from the inherited doGetModelChildren either way.
	 */
	private static final class ModuleViewGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ModuleViewGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// A null context is treated like "not the root": graphEditorModel becomes null, the
			// test below fails and a FooGraphNodeFigure is returned.
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			// Identity comparison, not equals: only the very instance the editor is open on gets
			// the root figure. Example: editor opened on view V, figure asked for V gives
			// DefinitionsRootFigure, figure asked for another view W nested in V gives
			// FooGraphNodeFigure.
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return new DefinitionsRootFigure();
			}
			return new FooGraphNodeFigure();
		}

		/**
		 * A new NameDirectEditHandler per call, so no handler state is shared between edits.
		 */
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Like the bags, a module view lays out its content with DefaultLayoutEditPolicy
			// rather than the XY policy.
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Same root-or-nested figure choice as ModuleViewGraphNodeConfig, applied to module packages;
	 * children are not filtered, so a nested package still reports its inherited children.
	 */
	private static final class ModulePackageGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ModulePackageGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// A null context gives a null graphEditorModel, which forces the nested
			// FooGraphNodeFigure branch.
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			// Only the exact instance the editor is open on counts as root; a package shown inside
			// another element always gets the node figure.
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return new DefinitionsRootFigure();
			}
			return new FooGraphNodeFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Content module definition: when it is the editor's root, it shows its children on an XY
	 * canvas; when it appears elsewhere, it is drawn as a childless node that can be
	 * double-clicked.
	 */
	private static final class ContentModuleDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ContentModuleDefinitionGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// The same root test as in createFigure: a null context or a different editor model
			// means "not root".
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				// Example: editor opened on definition D; asking for D's children returns the
				// inherited list, while asking for D2, a definition shown inside D, falls through
				// and returns an empty list.
				return super.doGetModelChildren(modelElem, context);
			}
			// Returns a new empty ArrayList on each call, so callers get a mutable list and never
			// share one instance; the nested node therefore shows no child parts.
			return Lists.newArrayList();
		}

		/**
		 * GenericModuleDefinitionRootFigure for the root, FooGraphNodeFigure otherwise; this pairs
		 * with doGetModelChildren so that only the root figure ever receives children.
		 */
		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return new GenericModuleDefinitionRootFigure();
			}
			return new FooGraphNodeFigure();
		}

		/**
		 * A new GenericModuleDoubleClickHandler per call; the three definition configs share this
		 * handler type.
		 */
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// GRAPH_NODE_CONFIGS is read when the policy is created, after class initialization,
			// so the policy receives the published map rather than null.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Hybrid module definition behaves exactly like the content module definition: children only
	 * when it is the editor root, root or node figure chosen by the same identity test, and XY
	 * layout.
	 */
	private static final class HybridModuleDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public HybridModuleDefinitionGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// A null context or a non-identical editor model sends control to the empty-list
			// branch.
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return super.doGetModelChildren(modelElem, context);
			}
			// A fresh empty list for every element that is not the editor root, so a hybrid
			// definition nested in another diagram has no child parts.
			return Lists.newArrayList();
		}

		/**
		 * Root figure only for the instance the editor is open on; the same element seen elsewhere
		 * becomes a FooGraphNodeFigure.
		 */
		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return new GenericModuleDefinitionRootFigure();
			}
			return new FooGraphNodeFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Action definition, handled the same way as the two module definition kinds, including
	 * GenericModuleDoubleClickHandler rather than the GenericModuleDefinitionDoubleClickHandler
	 * used by action and module instances.
	 */
	private static final class ActionDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ActionDefinitionGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem, IModelChildrenBuilderContext context) {
			// The root test is repeated here rather than shared, so changing what counts as root
			// means editing both doGetModelChildren and createFigure in each definition config.
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return super.doGetModelChildren(modelElem, context);
			}
			return Lists.newArrayList();
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// Identity match against the editor model picks the root figure; every other case,
			// including a null context, gives the node figure.
			IMFElement graphEditorModel = context != null ? context.getGraphEditorModel() : null;
			if (graphEditorModel != null && graphEditorModel == modelElem) {
				return new GenericModuleDefinitionRootFigure();
			}
			return new FooGraphNodeFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Area: XY presentation and XY layout, with no double-click override, so double-click
	 * behaviour comes from AbstractWebGraphNodeConfig.
	 */
	private static final class AreaGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public AreaGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// The same AreaFigure every time; the context is not consulted, so areas look alike
			// whether or not they are the editor root.
			return new AreaFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Child placement inside an area goes through WebViewXYLayoutEditPolicy, which
			// receives the shared node-config map.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Master container: XY node whose double-click goes to
	 * JumpToLayoutViewerEditorDoubleClickHandler, a handler shared only with PageGraphNodeConfig
	 * in this table.
	 */
	private static final class MasterContainerGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public MasterContainerGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new MasterContainerFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToLayoutViewerEditorDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The XY policy gets GRAPH_NODE_CONFIGS at creation time, after initialization has
			// finished.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Page: drawn with PanelFigure and, like the master container, opens the layout-viewer handler
	 * on double-click.
	 */
	private static final class PageGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public PageGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new PanelFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// A new handler per call; the page and the master container are the only graph nodes
			// wired to this handler type.
			return new JumpToLayoutViewerEditorDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Alternative: XY node with AlternativeFigure; like Area it has no double-click override and
	 * keeps the inherited behaviour.
	 */
	private static final class AlternativeGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public AlternativeGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// A fixed figure type, independent of context.
			return new AlternativeFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * View component: its figure comes from UnitFigureFactory, which receives the builder context
	 * and the flag false; OperationGraphNodeConfig passes true, and that flag is the only
	 * difference between the two figure calls.
	 */
	private static final class ViewComponentGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ViewComponentGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// Unlike most configs, the figure depends on the context passed in, so a null context
			// is handed straight to the factory.
			return UnitFigureFactory.createFigure(context, false);
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// View components and operations share the plugin-component handler types for both
			// double-click and direct edit, instead of NameDirectEditHandler.
			return new PluginComponentGraphNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Operation: identical to ViewComponentGraphNodeConfig except for the true flag given to
	 * UnitFigureFactory.
	 */
	private static final class OperationGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OperationGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// true here versus false for view components; a change to what this flag means in
			// UnitFigureFactory affects both node kinds.
			return UnitFigureFactory.createFigure(context, true);
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginComponentGraphNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			// Operations are edited with PluginComponentDirectEditHandler, not
			// NameDirectEditHandler, on both the graph and the tree side.
			return new PluginComponentDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Plugin event: its figure is built by PluginEventFigureFactory from the context, and its
	 * double-click and direct-edit handlers are plugin-event specific.
	 */
	private static final class PluginEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public PluginEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// The factory gets only the context, not modelElem; whatever it draws is derived from
			// the context.
			return PluginEventFigureFactory.createFigure(context);
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginEventGraphNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			// The same PluginEventDirectEditHandler type is also returned by
			// PluginEventTreeNodeConfig, so graph and outline edits go through the same handler
			// type.
			return new PluginEventDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Action instance: ActionFigure with GenericModuleDefinitionDoubleClickHandler, the handler
	 * type also used by module instances but not by the definition configs.
	 */
	private static final class ActionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ActionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new ActionFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// Module and action instances use GenericModuleDefinitionDoubleClickHandler; the
			// definitions themselves use GenericModuleDoubleClickHandler.
			return new GenericModuleDefinitionDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Module instance: laid out like an action, with ModuleFigure and the same double-click
	 * handler type.
	 */
	private static final class ModuleGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ModuleGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// ModuleFigure is returned whatever the context, so a module looks the same wherever
			// it is placed.
			return new ModuleFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDefinitionDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Input port definition: the only port definition edited with
	 * InputPortDefinitionDirectEditHandler; the output, success and error definitions use
	 * PortDefinitionDirectEditHandler.
	 */
	private static final class InputPortDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public InputPortDefinitionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new InputPortDefinitionFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			// The same handler type is returned by InputPortDefinitionTreeNodeConfig, so graph and
			// tree edits of an input port definition stay consistent.
			return new InputPortDefinitionDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Output port definition: XY node with its own figure and the shared
	 * PortDefinitionDirectEditHandler.
	 */
	private static final class OutputPortDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OutputPortDefinitionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new OutputPortDefinitionFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			// Shared with the success and error port definitions on both the graph and tree side.
			return new PortDefinitionDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Success port definition: the same wiring as the output one except for
	 * SuccessPortDefinitionFigure.
	 */
	private static final class SuccessPortDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public SuccessPortDefinitionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// Figure type alone tells success, output and error port definitions apart in this
			// table.
			return new SuccessPortDefinitionFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Error port definition: identical to the success one apart from ErrorPortDefinitionFigure.
	 */
	private static final class ErrorPortDefinitionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ErrorPortDefinitionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new ErrorPortDefinitionFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// XY layout with the shared node-config map, as for every port definition.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	/**
	 * Jump event: XY presentation yet DefaultLayoutEditPolicy, so it is placed freely but does not
	 * lay out children through the XY policy.
	 */
	private static final class JumpEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public JumpEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new JumpEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Jump, landing and set-context events pair the XY presentation with the default
			// layout policy.
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Landing event: the same combination as the jump event, drawn with LandingEventFigure.
	 */
	private static final class LandingEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public LandingEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// A fixed LandingEventFigure; the context is ignored.
			return new LandingEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * On-submit event: boundary presentation plus BoundaryEventEditPolicy, the pairing shared by
	 * the on-submit, on-select and on-load events.
	 */
	private static final class OnSubmitEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OnSubmitEventGraphNodeConfig() {
			// WebMLBoundaryGraphNodePresentation is used for events and ports; only these three
			// events also get BoundaryEventEditPolicy as their layout policy.
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new OnSubmitEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// A new BoundaryEventEditPolicy per call; success and error events and ports use the
			// boundary presentation but DefaultLayoutEditPolicy instead.
			return new BoundaryEventEditPolicy();
		}
	}

	/**
	 * On-select event: the same boundary wiring as on-submit, drawn with OnSelectEventFigure.
	 */
	private static final class OnSelectEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OnSelectEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new OnSelectEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Boundary layout policy, matching the boundary presentation passed to the
			// constructor.
			return new BoundaryEventEditPolicy();
		}
	}

	/**
	 * On-load event: third of the boundary events with BoundaryEventEditPolicy; only the figure
	 * differs.
	 */
	private static final class OnLoadEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OnLoadEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new OnLoadEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The same policy type as the other two boundary events, each call creating its own
			// instance.
			return new BoundaryEventEditPolicy();
		}
	}

	/**
	 * Set-context event: XY presentation and default layout, grouped with jump and landing events
	 * rather than the boundary events.
	 */
	private static final class SetContextEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public SetContextEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// A fixed SetContextEventFigure regardless of context.
			return new SetContextEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Success event: boundary presentation but default layout, and double-click goes to
	 * ReferencingPortDoubleClickHandler, the handler type shared with the error event and both
	 * ports.
	 */
	private static final class SuccessEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public SuccessEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new SuccessEventFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// Four graph configs return this handler type: success event, error event, input port
			// and output port.
			return new ReferencingPortDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Error event: identical wiring to the success event apart from ErrorEventFigure.
	 */
	private static final class ErrorEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ErrorEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new ErrorEventFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new ReferencingPortDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Default layout, not BoundaryEventEditPolicy, even though the presentation is the
			// boundary one.
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Input port: boundary presentation, default layout and the referencing-port double-click
	 * handler.
	 */
	private static final class InputPortGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public InputPortGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			// The figure does not depend on the context or on which element owns the port.
			return new InputPortFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new ReferencingPortDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Output port: mirror of the input port with OutputPortFigure.
	 */
	private static final class OutputPortGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OutputPortGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem, IMFFigureBuilderContext context) {
			return new OutputPortFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// A new ReferencingPortDoubleClickHandler per call, shared in type with the input port
			// and with the success and error events.
			return new ReferencingPortDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	/**
	 * Navigation flow connection. All four connection configs call super with the same two
	 * arguments, so a change to that pair here should be applied to the other three as well.
	 */
	private static final class NavigationFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public NavigationFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			// The figure factory takes no arguments, unlike the node configs, so a connection
			// figure cannot vary with the element or context.
			return new NavigationFlowFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			// Every flow kind returns a ParameterFlowDoubleClickHandler, so double-clicking any
			// flow is handled the same way.
			return new ParameterFlowDoubleClickHandler();
		}

		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// A new command is built around each ReconnectRequest; source and target reconnects
			// use separate command classes for each flow kind.
			return new ReconnectNavigationFlowSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectNavigationFlowTargetCommand(request);
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Connections get FlowConnectorLayoutEditPolicy, a policy no node config returns.
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	/**
	 * Success flow connection: the same setup as the navigation flow, with success-flow figure and
	 * reconnect commands.
	 */
	private static final class SuccessFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public SuccessFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			return new SuccessFlowFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}

		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// The reconnect command is created per request and holds that request; nothing is
			// cached in the config.
			return new ReconnectSuccessFlowSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectSuccessFlowTargetCommand(request);
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	/**
	 * Error flow connection: only the figure and the two reconnect command classes differ from the
	 * other flows.
	 */
	private static final class ErrorFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public ErrorFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			return new ErrorFlowFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}

		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// Each request gets its own ReconnectErrorFlowSourceCommand; the target side uses the
			// matching target command below.
			return new ReconnectErrorFlowSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectErrorFlowTargetCommand(request);
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	/**
	 * Data flow connection, drawn with DataFlowOMLFigure; otherwise identical in shape to the
	 * other three flow configs.
	 */
	private static final class DataFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public DataFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		public final IMFFigure createFigure() {
			return new DataFlowOMLFigure();
		}

		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}

		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// Source and target reconnects of a data flow go through separate command classes, as
			// for every flow kind here.
			return new ReconnectDataFlowSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectDataFlowTargetCommand(request);
		}

		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	/**
	 * Tree configs all call super with the same "webml" string and return the shared
	 * WebMLTreePresentation.INSTANCE, so outline nodes share one presentation object instead of
	 * creating one per config.
	 */
	private static final class ModuleDefinitionsBagTreeNodeConfig extends AbstractWebTreeNodeConfig<IModuleDefinitionsBag> {
		public ModuleDefinitionsBagTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IModuleDefinitionsBag> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			// The element is typed by the generic parameter, so no cast is needed here, unlike the
			// graph-side doGetModelChildren.
			IModuleDefinitionsBag element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// The outline shows the same extra list that ModuleDefinitionsBagGraphNodeConfig adds
			// on the diagram side.
			appendToList(children, element.getGraphGenericModularizationElementList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			// Every tree config hands TREE_NODE_CONFIGS to its container policy; the map is read
			// when the policy is created, after class initialization.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			// JumpToDefinitionElementDoubleClickHandler is used by the two bags, the module view
			// and package, and the three definition kinds.
			return new JumpToDefinitionElementDoubleClickHandler();
		}
	}

	/**
	 * Outline twin of ModuleDefinitionsBagTreeNodeConfig for the action definitions bag; no
	 * direct-edit override, so renaming follows the inherited behaviour.
	 */
	private static final class ActionDefinitionsBagTreeNodeConfig extends AbstractWebTreeNodeConfig<IActionDefinitionsBag> {
		public ActionDefinitionsBagTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IActionDefinitionsBag> modelChildrenInfo) {
			// Inherited children are filled first; the bag's graph generic modularization elements
			// are then added to the same list.
			super.fillModelChildren(modelChildrenInfo);
			IActionDefinitionsBag element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getGraphGenericModularizationElementList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}
	}

	/**
	 * Module view in the outline: no extra children, jump-to-definition double-click, name
	 * editing.
	 */
	private static final class ModuleViewTreeNodeConfig extends AbstractWebTreeNodeConfig<IModuleView> {
		public ModuleViewTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Module package in the outline, wired the same way as the module view.
	 */
	private static final class ModulePackageTreeNodeConfig extends AbstractWebTreeNodeConfig<IModulePackage> {
		public ModulePackageTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Area tree node: name editing and no double-click override, so double-click is inherited, as
	 * on the graph side.
	 */
	private static final class AreaTreeNodeConfig extends AbstractWebTreeNodeConfig<IArea> {
		public AreaTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Master container tree node: adds the container's condition expressions after the inherited
	 * children, so they appear in the outline even though the graph config does not add them.
	 */
	private static final class MasterContainerTreeNodeConfig extends AbstractWebTreeNodeConfig<IMasterContainer> {
		public MasterContainerTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IMasterContainer> modelChildrenInfo) {
			// The superclass must fill the list first; calling it after appendToList would leave
			// the condition expressions in front of the inherited children.
			super.fillModelChildren(modelChildrenInfo);
			IMasterContainer element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getConditionExpressionList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Content module definition in the outline: condition expressions appended after the inherited
	 * children, plus jump-to-definition double-click.
	 */
	private static final class ContentModuleDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IContentModuleDefinition> {
		public ContentModuleDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IContentModuleDefinition> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IContentModuleDefinition element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			// The same condition-expression list is added for master containers and pages;
			// IConditionExpression has its own tree config, so these entries are shown as nodes.
			appendToList(children, element.getConditionExpressionList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Action definition in the outline: no extra children, unlike the content module definition,
	 * which adds its condition expressions.
	 */
	private static final class ActionDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IActionDefinition> {
		public ActionDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Hybrid module definition in the outline; like the action definition it adds no condition
	 * expressions of its own.
	 */
	private static final class HybridModuleDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IHybridModuleDefinition> {
		public HybridModuleDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToDefinitionElementDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Variable, an outline-only type with no graph config; renamed through NameDirectEditHandler.
	 */
	private static final class VariableTreeNodeConfig extends AbstractWebTreeNodeConfig<IVariable> {
		public VariableTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Condition expression, outline-only; this is the config used for the expressions that master
	 * containers, pages and content module definitions add to their children.
	 */
	private static final class ConditionExpressionTreeNodeConfig extends AbstractWebTreeNodeConfig<IConditionExpression> {
		public ConditionExpressionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Property, outline-only, with the standard presentation, container policy and name editing.
	 */
	private static final class PropertyTreeNodeConfig extends AbstractWebTreeNodeConfig<IProperty> {
		public PropertyTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Alternative in the outline; it adds no children of its own.
	 */
	private static final class AlternativeTreeNodeConfig extends AbstractWebTreeNodeConfig<IAlternative> {
		public AlternativeTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Page tree node: condition expressions follow the inherited children, as for master
	 * containers.
	 */
	private static final class PageTreeNodeConfig extends AbstractWebTreeNodeConfig<IPage> {
		public PageTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IPage> modelChildrenInfo) {
			// Inherited children are filled first, then the page's condition expressions are added
			// to the same list.
			super.fillModelChildren(modelChildrenInfo);
			IPage element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getConditionExpressionList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Plugin event in the outline: plugin-specific double-click and direct-edit handlers instead
	 * of the name-based defaults.
	 */
	private static final class PluginEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IPluginEvent> {
		public PluginEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			// The tree-side handler type differs from PluginEventGraphNodeDoubleClickHandler
			// because tree and graph double-click handlers implement different interfaces.
			return new PluginEventTreeNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginEventDirectEditHandler();
		}
	}

	/**
	 * Sub-event, outline-only, standard name editing.
	 */
	private static final class SubEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubEvent> {
		public SubEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * VRule, outline-only, renamed through NameDirectEditHandler.
	 */
	private static final class VRuleTreeNodeConfig extends AbstractWebTreeNodeConfig<IVRule> {
		public VRuleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * SubVRule: the only tree config that uses SubVRuleDirectEditHandler.
	 */
	private static final class SubVRuleTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubVRule> {
		public SubVRuleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubVRuleDirectEditHandler();
		}
	}

	/**
	 * View component in the outline: plugin-component double-click and direct-edit handler types,
	 * matching the graph side.
	 */
	private static final class ViewComponentTreeNodeConfig extends AbstractWebTreeNodeConfig<IViewComponent> {
		public ViewComponentTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginComponentTreeNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}
	}

	/**
	 * Operation in the outline: the same handler types as the view component.
	 */
	private static final class OperationTreeNodeConfig extends AbstractWebTreeNodeConfig<IOperation> {
		public OperationTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginComponentTreeNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}
	}

	/**
	 * Parameter binding, outline-only, edited by name.
	 */
	private static final class ParameterBindingTreeNodeConfig extends AbstractWebTreeNodeConfig<IParameterBinding> {
		public ParameterBindingTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Navigation flow as an outline node; on the diagram the same element uses
	 * NavigationFlowConnectionConfig.
	 */
	private static final class NavigationFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<INavigationFlow> {
		public NavigationFlowTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Success flow tree node, wired like the other flows: standard presentation, container policy
	 * and name editing.
	 */
	private static final class SuccessFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<ISuccessFlow> {
		public SuccessFlowTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Error flow tree node, identical in shape to the other flow tree configs.
	 */
	private static final class ErrorFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<IErrorFlow> {
		public ErrorFlowTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Data flow tree node; its diagram counterpart is DataFlowConnectionConfig.
	 */
	private static final class DataFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<IDataFlow> {
		public DataFlowTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Sub-unit, outline-only, the one tree config using SubUnitDirectEditHandler.
	 */
	private static final class SubUnitTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubUnit> {
		public SubUnitTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubUnitDirectEditHandler();
		}
	}

	/**
	 * Jump event in the outline: lists its jump-back event parameters after the inherited
	 * children.
	 */
	private static final class JumpEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IJumpEvent> {
		public JumpEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IJumpEvent> modelChildrenInfo) {
			// Super fills the list first; the jump-back parameters are then added, and they have
			// their own tree config, JumpBackEventParameterTreeNodeConfig.
			super.fillModelChildren(modelChildrenInfo);
			IJumpEvent element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getJumpBackEventParameterList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Landing event in the outline: adds its landing event parameters, which are handled by
	 * LandingEventParameterTreeNodeConfig.
	 */
	private static final class LandingEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ILandingEvent> {
		public LandingEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<ILandingEvent> modelChildrenInfo) {
			// Inherited children first, then the landing event parameters from the element's list.
			super.fillModelChildren(modelChildrenInfo);
			ILandingEvent element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getLandingEventParameterList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * On-select event tree node: no extra children and name editing, like the other UI events.
	 */
	private static final class OnSelectEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IOnSelectEvent> {
		public OnSelectEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * On-submit event tree node, wired the same way as on-select.
	 */
	private static final class OnSubmitEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IOnSubmitEvent> {
		public OnSubmitEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * On-load event tree node, same wiring as the other UI events.
	 */
	private static final class OnLoadEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IOnLoadEvent> {
		public OnLoadEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Set-context event tree node with the standard presentation and name editing.
	 */
	private static final class SetContextEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISetContextEvent> {
		public SetContextEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Success event tree node; unlike the graph side, it has no double-click override here.
	 */
	private static final class SuccessEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISuccessEvent> {
		public SuccessEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Error event tree node, mirroring the success event.
	 */
	private static final class ErrorEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IErrorEvent> {
		public ErrorEventTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Landing event parameter; these nodes are the children that LandingEventTreeNodeConfig adds.
	 */
	private static final class LandingEventParameterTreeNodeConfig extends AbstractWebTreeNodeConfig<ILandingEventParameter> {
		public LandingEventParameterTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Jump-back event parameter; the children added by JumpEventTreeNodeConfig resolve to this
	 * config.
	 */
	private static final class JumpBackEventParameterTreeNodeConfig extends AbstractWebTreeNodeConfig<IJumpBackEventParameter> {
		public JumpBackEventParameterTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Action instance in the outline, edited by name, with no double-click override.
	 */
	private static final class ActionTreeNodeConfig extends AbstractWebTreeNodeConfig<IAction> {
		public ActionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Module instance in the outline, configured like the action instance.
	 */
	private static final class ModuleTreeNodeConfig extends AbstractWebTreeNodeConfig<IModule> {
		public ModuleTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Input port tree node; the graph-side referencing-port double-click handler is not carried
	 * over to the outline.
	 */
	private static final class InputPortTreeNodeConfig extends AbstractWebTreeNodeConfig<IInputPort> {
		public InputPortTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Output port tree node, mirroring the input port.
	 */
	private static final class OutputPortTreeNodeConfig extends AbstractWebTreeNodeConfig<IOutputPort> {
		public OutputPortTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Input port definition tree node, using the same dedicated direct-edit handler type as its
	 * graph config.
	 */
	private static final class InputPortDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IInputPortDefinition> {
		public InputPortDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new InputPortDefinitionDirectEditHandler();
		}
	}

	/**
	 * Output port definition tree node, sharing PortDefinitionDirectEditHandler with the success
	 * and error definitions.
	 */
	private static final class OutputPortDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IOutputPortDefinition> {
		public OutputPortDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionDirectEditHandler();
		}
	}

	/**
	 * Success port definition tree node, wired like the output definition.
	 */
	private static final class SuccessPortDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<ISuccessPortDefinition> {
		public SuccessPortDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionDirectEditHandler();
		}
	}

	/**
	 * Error port definition tree node, same wiring as the success definition.
	 */
	private static final class ErrorPortDefinitionTreeNodeConfig extends AbstractWebTreeNodeConfig<IErrorPortDefinition> {
		public ErrorPortDefinitionTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionDirectEditHandler();
		}
	}

	/**
	 * Port definition parameter, outline-only, with its own
	 * PortDefinitionParameterDirectEditHandler.
	 */
	private static final class PortDefinitionParameterTreeNodeConfig extends AbstractWebTreeNodeConfig<IPortDefinitionParameter> {
		public PortDefinitionParameterTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PortDefinitionParameterDirectEditHandler();
		}
	}
}
