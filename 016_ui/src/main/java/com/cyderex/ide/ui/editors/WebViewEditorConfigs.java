/*
 * Builds three lookup tables, keyed by model interface Class, that say how each kind of web view
 * element is drawn, laid out and edited as a graph node, as a connection and as a tree node. A
 * static initializer fills one HashMap per table with one config instance per key. It then
 * publishes each map through Collections.unmodifiableMap, so the tables are fixed once the class
 * is initialized and one config object serves every element of its type. Graph node configs pair a
 * presentation with a figure, handlers and a layout edit policy; the single connection config
 * covers navigation flows; tree node configs supply the tree presentation, the container policy
 * and the edit handlers. Many configs hand GRAPH_NODE_CONFIGS or TREE_NODE_CONFIGS to the edit
 * policies they create, and they read those fields only when a policy is requested, after the
 * tables exist.
 */
package com.cyderex.ide.ui.editors;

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
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.commons.mf.ui.editpolicies.DefaultLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultTreeContainerEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowTargetCommand;
import com.cyderex.ide.ui.editpolicies.BoundaryEventEditPolicy;
import com.cyderex.ide.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebViewXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.ActionFigure;
import com.cyderex.ide.ui.figures.AlternativeFigure;
import com.cyderex.ide.ui.figures.AreaFigure;
import com.cyderex.ide.ui.figures.ErrorEventFigure;
import com.cyderex.ide.ui.figures.InputPortFigure;
import com.cyderex.ide.ui.figures.ModuleFigure;
import com.cyderex.ide.ui.figures.NavigationFlowFigure;
import com.cyderex.ide.ui.figures.OnSelectEventFigure;
import com.cyderex.ide.ui.figures.OutputPortFigure;
import com.cyderex.ide.ui.figures.PanelFigure;
import com.cyderex.ide.ui.figures.PluginEventFigureFactory;
import com.cyderex.ide.ui.figures.SuccessEventFigure;
import com.cyderex.ide.ui.figures.UnitFigureFactory;
import com.cyderex.ide.ui.figures.WebViewFigure;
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
 * Holds only static tables and private nested config classes, so any change to an entry affects
 * every reader of these maps.
 */
public final class WebViewEditorConfigs {
	/**
	 * Fourteen entries mapping a node's model interface to its graph node config. The backing
	 * HashMap compares Class objects by identity, so a lookup must use a Class that is itself a
	 * key; an implementation class returns null. The map is read-only, and put or remove throws
	 * UnsupportedOperationException.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;

	/**
	 * Holds a single entry, for INavigationFlow, so get returns null for every other element type;
	 * like the other tables it rejects modification.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;

	/**
	 * Twenty-three entries: every key of GRAPH_NODE_CONFIGS appears here too, plus nine types with
	 * no graph node entry (parameter declarations, declarations, properties, sub events, rules,
	 * sub rules, navigation flows, parameter bindings and sub units). The wildcard value type lets
	 * each config be typed to its own element interface.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;

	/**
	 * Graph config for IAction: an XY presentation, an ActionFigure, name direct edit, and on
	 * double-click the same handler type that module nodes use.
	 */
	private static final class ActionGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public ActionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		/**
		 * Neither modelElem nor context affects the result; each call returns a fresh
		 * ActionFigure, so figures are never shared between nodes.
		 */
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ActionFigure();
		}

		/**
		 * A new handler is made on every call rather than cached, since this one config instance
		 * serves all action nodes.
		 */
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDefinitionDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		/**
		 * All graph node configs in this table return a WebMLGraphicalNodeEditPolicy, so every
		 * node type shares the same connection-creation policy class.
		 */
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * Passes the whole GRAPH_NODE_CONFIGS table to the XY policy. The field is read when this
		 * method runs and is null until the last lines of the static block assign it, so this must
		 * not be called during class initialization.
		 */
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IAction. Like every tree config here, it passes the same "webml" argument to
	 * its base constructor and returns the shared WebMLTreePresentation singleton.
	 */
	private static final class ActionTreeNodeConfig extends AbstractWebTreeNodeConfig<IAction> {
		public ActionTreeNodeConfig() {
			super("webml");
		}

		/**
		 * Returns the singleton rather than a new object, so all tree nodes share one
		 * presentation, whereas each graph config builds its own presentation in its constructor.
		 */
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		/**
		 * TREE_NODE_CONFIGS is read at call time, which carries the same rule as the graph layout
		 * policies: the call must come after class initialization.
		 */
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IAbstractPage, matching PageGraphNodeConfig: both draw a PanelFigure on an
	 * XY presentation with name direct edit and no double-click override. Both entries exist
	 * because lookups match exact Class keys, so an IPage lookup never falls back to this one.
	 */
	private static final class AbstractPageGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public AbstractPageGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// PanelFigure is also returned for IPage nodes, so abstract pages and pages look the
			// same on the diagram.
			return new PanelFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IAbstractPage; it behaves exactly like the IPage tree config.
	 */
	private static final class AbstractPageTreeNodeConfig extends AbstractWebTreeNodeConfig<IAbstractPage> {
		public AbstractPageTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IAlternative: an XY presentation, an AlternativeFigure and name direct
	 * edit. With no double-click override, it keeps the base class behavior.
	 */
	private static final class AlternativeGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public AlternativeGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new AlternativeFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// The XY layout policy lets elements placed inside an alternative use the same
			// table-driven layout as the other XY nodes.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IAlternative with the standard presentation, container policy and name
	 * direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IArea: an XY presentation, an AreaFigure, name direct edit and the
	 * table-aware XY layout policy, with no double-click override.
	 */
	private static final class AreaGraphNodeConfig extends AbstractWebGraphNodeConfig {

		public AreaGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new AreaFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IArea with the standard presentation, container policy and name direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IErrorEvent. It uses a boundary presentation and a DefaultLayoutEditPolicy
	 * instead of the XY policy, and on double-click the referencing-port handler it shares with
	 * success events and input and output ports.
	 */
	private static final class ErrorEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public ErrorEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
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

		/**
		 * DefaultLayoutEditPolicy is built without a table, so this node's layout does not depend
		 * on GRAPH_NODE_CONFIGS.
		 */
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	/**
	 * Tree config for IErrorEvent; it uses name direct edit like the graph config.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IInputPort: a boundary presentation, an InputPortFigure, the
	 * referencing-port double-click handler and the table-free DefaultLayoutEditPolicy, the same
	 * pattern as the output port and success and error events.
	 */
	private static final class InputPortGraphNodeConfig extends AbstractWebGraphNodeConfig {

		public InputPortGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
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

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	/**
	 * Tree config for IInputPort with the standard presentation, container policy and name direct
	 * edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Module nodes mirror action nodes (XY presentation, XY layout over GRAPH_NODE_CONFIGS, the
	 * generic module definition double-click handler and name direct edit); only the figure
	 * differs.
	 */
	private static final class ModuleGraphNodeConfig extends AbstractWebGraphNodeConfig {

		public ModuleGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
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

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IModule with the standard presentation, container policy and name direct
	 * edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Connection config for INavigationFlow, the only value in CONNECTION_CONFIGS. Its base
	 * constructor receives the literal "gr:bendpoints" and true.
	 */
	private static final class NavigationFlowConnectionConfig extends
			AbstractMFGraphConnectionConfig {

		public NavigationFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		/**
		 * Unlike the node figures, this takes no element or context, so every flow gets a new
		 * NavigationFlowFigure of the same kind.
		 */
		public final IMFFigure createFigure() {
			return new NavigationFlowFigure();
		}

		/**
		 * Double-clicking a flow goes to ParameterFlowDoubleClickHandler, a fresh instance per
		 * call.
		 */
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}

		/**
		 * Moving a flow's source end yields a ReconnectNavigationFlowSourceCommand built from the
		 * GEF ReconnectRequest. The target end has its own command class, so each end is changed
		 * by a separate command.
		 */
		public final Command getReconnectSourceCommand(
				ReconnectRequest request) {
			return new ReconnectNavigationFlowSourceCommand(request);
		}

		public final Command getReconnectTargetCommand(
				ReconnectRequest request) {
			return new ReconnectNavigationFlowTargetCommand(request);
		}

		/**
		 * Flows get FlowConnectorLayoutEditPolicy, which is built without any of the tables.
		 */
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}
	/**
	 * Navigation flows also have a tree entry, with the standard presentation and name direct
	 * edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IOnSelectEvent, the only config whose layout policy is
	 * BoundaryEventEditPolicy. It shares the boundary presentation with ports and success and
	 * error events but has no double-click override.
	 */
	private static final class OnSelectEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public OnSelectEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new OnSelectEventFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new BoundaryEventEditPolicy();
		}
	}
	/**
	 * Tree config for IOnSelectEvent with the standard presentation, container policy and name
	 * direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IOutputPort, built the same way as the input port config apart from its
	 * OutputPortFigure.
	 */
	private static final class OutputPortGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public OutputPortGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new OutputPortFigure();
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

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	/**
	 * Tree config for IOutputPort with the standard presentation, container policy and name direct
	 * edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IPage; see AbstractPageGraphNodeConfig, which behaves identically.
	 */
	private static final class PageGraphNodeConfig extends AbstractWebGraphNodeConfig {

		public PageGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new PanelFigure();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IPage with the standard presentation, container policy and name direct edit.
	 */
	private static final class PageTreeNodeConfig extends AbstractWebTreeNodeConfig<IPage> {
		public PageTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree-only config: IParameterBinding has no graph node entry, so GRAPH_NODE_CONFIGS.get
	 * returns null for it.
	 */
	private static final class ParameterBindingTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IParameterBinding> {
		public ParameterBindingTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for a single IParameterDeclaration, with name direct edit.
	 */
	private static final class ParameterDeclarationTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IParameterDeclaration> {
		public ParameterDeclarationTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree config for IParameterDeclarations. It is the only config that adds children and the
	 * only tree config without a direct-edit override, so it keeps whatever the base class
	 * provides.
	 */
	private static final class ParameterDeclarationsTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IParameterDeclarations> {
		public ParameterDeclarationsTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		/**
		 * Calls the base implementation first so that its children come before the declarations in
		 * the list. It then hands the element's declaration list to appendToList with that same
		 * list, so reversing the two steps would put the declarations first.
		 */
		protected void fillModelChildren(
				AbstractMFTreeNodeConfig.ModelChildrenInfo<IParameterDeclarations> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			// The element is used directly, without a null check, so modelChildrenInfo must carry
			// a model element.
			IParameterDeclarations element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getParameterDeclarationList());
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	/**
	 * Graph config for IPluginEvent: an XY presentation, a figure from PluginEventFigureFactory,
	 * and plugin-event handlers for double-click and direct edit instead of the name handler.
	 */
	private static final class PluginEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public PluginEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// The factory receives only the builder context; modelElem is not passed on, so
			// anything that varies the figure must come through the context.
			return PluginEventFigureFactory.createFigure(context);
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginEventGraphNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginEventDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * One of only two tree configs with a double-click handler (the other is for view components);
	 * its direct edit handler matches the graph config's.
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
			return new PluginEventTreeNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginEventDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for IProperty, with name direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for ISubEvent, with name direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for ISubUnit; direct edit goes to SubUnitDirectEditHandler instead of the
	 * name handler.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubUnitDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for ISubVRule, which uses its own SubVRuleDirectEditHandler, while IVRule
	 * nodes use the plain name handler.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubVRuleDirectEditHandler();
		}
	}

	/**
	 * Graph config for ISuccessEvent, built like the error event config apart from its
	 * SuccessEventFigure.
	 */
	private static final class SuccessEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public SuccessEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new SuccessEventFigure();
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

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}
	/**
	 * Tree config for ISuccessEvent with the standard presentation, container policy and name
	 * direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Tree-only config for IVRule, with name direct edit.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	/**
	 * Graph config for IViewComponent: an XY presentation, a figure from UnitFigureFactory with
	 * false as its second argument, and plugin-component handlers for double-click and direct
	 * edit.
	 */
	private static final class ViewComponentGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public ViewComponentGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// As with plugin events, only the context reaches the factory, not modelElem.
			return UnitFigureFactory.createFigure(context, false);
		}

		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginComponentGraphNodeDoubleClickHandler();
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Tree config for IViewComponent; its double-click and direct edit handlers are
	 * plugin-component handlers, matching the graph config.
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

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}
	}

	/**
	 * Graph config for IWebView, the only one using DefaultWebMLGraphNodePresentation. It
	 * overrides neither direct edit nor double-click, so both come from the base class.
	 */
	private static final class WebViewGraphNodeConfig extends
			AbstractWebGraphNodeConfig {

		public WebViewGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new WebViewFigure();
		}

		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	/**
	 * Unlike its graph config, the web view's tree node offers name direct edit.
	 */
	private static final class WebViewTreeNodeConfig extends AbstractWebTreeNodeConfig<IWebView> {
		public WebViewTreeNodeConfig() {
			super("webml");
		}

		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	static {
		// Plain HashMaps are filled first and published only at the end, so the public fields stay
		// null until every entry is in place. Each config is constructed exactly once here, and a
		// second put with the same key would silently replace the first.
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = Maps
				.newHashMap();
		// A new node type needs an entry here and a matching one in treeNodeMap; a type missing
		// here gets null from GRAPH_NODE_CONFIGS.
		graphNodeMap.put(IWebView.class, new WebViewGraphNodeConfig());
		graphNodeMap.put(IArea.class, new AreaGraphNodeConfig());
		graphNodeMap.put(IAbstractPage.class, new AbstractPageGraphNodeConfig());
		graphNodeMap.put(IAlternative.class, new AlternativeGraphNodeConfig());
		graphNodeMap.put(IPage.class, new PageGraphNodeConfig());
		graphNodeMap.put(IViewComponent.class, new ViewComponentGraphNodeConfig());
		graphNodeMap.put(IPluginEvent.class, new PluginEventGraphNodeConfig());
		graphNodeMap.put(IAction.class, new ActionGraphNodeConfig());
		graphNodeMap.put(IModule.class, new ModuleGraphNodeConfig());
		graphNodeMap.put(ISuccessEvent.class, new SuccessEventGraphNodeConfig());
		graphNodeMap.put(IErrorEvent.class, new ErrorEventGraphNodeConfig());
		graphNodeMap.put(IInputPort.class, new InputPortGraphNodeConfig());
		graphNodeMap.put(IOutputPort.class, new OutputPortGraphNodeConfig());
		graphNodeMap.put(IOnSelectEvent.class, new OnSelectEventGraphNodeConfig());
		// Navigation flow is the only connection type, keyed by the same interface that also gets
		// a tree entry below.
		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connMap = Maps
				.newHashMap();
		connMap.put(INavigationFlow.class, new NavigationFlowConnectionConfig());
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeMap = Maps
				.newHashMap();
		treeNodeMap.put(IWebView.class, new WebViewTreeNodeConfig());
		treeNodeMap.put(IArea.class, new AreaTreeNodeConfig());
		treeNodeMap.put(IAbstractPage.class, new AbstractPageTreeNodeConfig());
		treeNodeMap.put(IAlternative.class, new AlternativeTreeNodeConfig());
		treeNodeMap.put(IPage.class, new PageTreeNodeConfig());
		// These parameter and property keys, along with the sub, rule, flow and binding keys
		// below, exist only in the tree table.
		treeNodeMap.put(IParameterDeclarations.class, new ParameterDeclarationsTreeNodeConfig());
		treeNodeMap.put(IParameterDeclaration.class, new ParameterDeclarationTreeNodeConfig());
		treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
		treeNodeMap.put(IViewComponent.class, new ViewComponentTreeNodeConfig());
		treeNodeMap.put(IPluginEvent.class, new PluginEventTreeNodeConfig());
		treeNodeMap.put(ISubEvent.class, new SubEventTreeNodeConfig());
		treeNodeMap.put(IVRule.class, new VRuleTreeNodeConfig());
		treeNodeMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
		treeNodeMap.put(INavigationFlow.class, new NavigationFlowTreeNodeConfig());
		treeNodeMap.put(IParameterBinding.class, new ParameterBindingTreeNodeConfig());
		treeNodeMap.put(ISubUnit.class, new SubUnitTreeNodeConfig());
		treeNodeMap.put(ISuccessEvent.class, new SuccessEventTreeNodeConfig());
		treeNodeMap.put(IErrorEvent.class, new ErrorEventTreeNodeConfig());
		treeNodeMap.put(IAction.class, new ActionTreeNodeConfig());
		treeNodeMap.put(IModule.class, new ModuleTreeNodeConfig());
		treeNodeMap.put(IInputPort.class, new InputPortTreeNodeConfig());
		treeNodeMap.put(IOutputPort.class, new OutputPortTreeNodeConfig());
		treeNodeMap.put(IOnSelectEvent.class, new OnSelectEventTreeNodeConfig());
		// The three fields are assigned last; any config method that read them before this point
		// would see null.
		GRAPH_NODE_CONFIGS = Collections.<Class<? extends IMFElement>, IMFGraphNodeConfig>unmodifiableMap(graphNodeMap);
		CONNECTION_CONFIGS = Collections.<Class<? extends IMFElement>, IMFGraphConnectionConfig>unmodifiableMap(connMap);
		TREE_NODE_CONFIGS = Collections.<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>>unmodifiableMap(treeNodeMap);
	}
}
