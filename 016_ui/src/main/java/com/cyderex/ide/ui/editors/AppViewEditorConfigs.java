/*
 * Builds, once at class initialization, three read-only tables that map model element interfaces
 * to editor configurations: graph nodes, graph connections and tree nodes. Each nested class is a
 * small factory. Its overrides hand back a figure, edit policy or handler, and anything it does
 * not override comes from its base class. The static block creates one instance of each config,
 * fills three local hash maps, and only then publishes them through the public fields as
 * unmodifiable views. Layout and tree container policies built by the configs are given the
 * published graph or tree map itself, which ties them back to these same tables.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFGraphConnectionConfig;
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
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.commands.ReconnectDataFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectDataFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectNavigationFlowTargetCommand;
import com.cyderex.ide.ui.editpolicies.BoundaryEventEditPolicy;
import com.cyderex.ide.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebViewXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.ActionFigure;
import com.cyderex.ide.ui.figures.AppViewFigure;
import com.cyderex.ide.ui.figures.BackEventFigure;
import com.cyderex.ide.ui.figures.DataFlowFigure;
import com.cyderex.ide.ui.figures.ErrorEventFigure;
import com.cyderex.ide.ui.figures.GenericSystemEventFigure;
import com.cyderex.ide.ui.figures.NavigationFlowFigure;
import com.cyderex.ide.ui.figures.OnSelectEventFigure;
import com.cyderex.ide.ui.figures.OnSubmitEventFigure;
import com.cyderex.ide.ui.figures.PanelFigure;
import com.cyderex.ide.ui.figures.PluginEventFigureFactory;
import com.cyderex.ide.ui.figures.ScreenSetFigure;
import com.cyderex.ide.ui.figures.SuccessEventFigure;
import com.cyderex.ide.ui.figures.ToolbarFigure;
import com.cyderex.ide.ui.figures.UnitFigureFactory;
import com.cyderex.ide.ui.viewers.DefaultWebMLGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLBoundaryGraphNodePresentation;
import com.cyderex.ide.ui.viewers.WebMLTreePresentation;
import com.cyderex.ide.ui.viewers.WebMLXYGraphNodePresentation;

import java.util.Collections;
import java.util.Map;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Static holder of Web-model editors GraphNodeConfig, GraphConnectionConfig and
 * TreeNodeConfig.
 */
public final class AppViewEditorConfigs {

	/*
	 * GraphNodeConfig.
	 */
	private static final class ActionGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * Uses the XY graph node presentation. The screen, screen set, toolbar, view component,
		 * plugin event and generic system event configs use it too, while the five boundary-event
		 * configs pass the boundary presentation instead.
		 */
		public ActionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		/**
		 * Both parameters are ignored, so every action node gets the same figure class whatever
		 * the element or context.
		 */
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ActionFigure();
		}

		/**
		 * A new handler is constructed on each call; this config caches no handler instance, so
		 * none is shared between calls.
		 */
		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new GenericModuleDefinitionDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * GRAPH_NODE_CONFIGS is read when this method runs, not when the config is constructed.
		 * The static block builds this object before assigning that field, so this method must not
		 * run before class initialization completes, or the policy would receive null.
		 */
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class AppViewGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * Uses the default presentation, unlike every other graph node config here. It overrides
		 * neither the double-click nor the direct-edit handler, so both come from
		 * AbstractWebGraphNodeConfig.
		 */
		public AppViewGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new AppViewFigure();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		/**
		 * The app view node gets the same XY layout policy as the screen-level nodes, fed with the
		 * full graph node table.
		 */
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class BackEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * Uses the boundary presentation. This config has the same set of overrides as the
		 * on-select and on-submit configs, and only the figure class differs. It has no
		 * double-click override.
		 */
		public BackEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new BackEventFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// BoundaryEventEditPolicy takes no table argument, unlike WebViewXYLayoutEditPolicy.
			// The success and error event configs use DefaultLayoutEditPolicy instead, although
			// they share this boundary presentation.
			return new BoundaryEventEditPolicy();
		}
	}

	private static final class DataFlowConnectionConfig extends
			AbstractMFGraphConnectionConfig {
		/**
		 * Connection configs extend the commons connection base directly, not
		 * AbstractWebGraphNodeConfig. This one and the navigation flow config pass the identical
		 * string and true flag to it.
		 */
		public DataFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		/**
		 * Unlike node configs, the connection figure factory receives no element or context, so
		 * all data flows share one figure class.
		 */
		@Override
		public final IMFFigure createFigure() {
			return new DataFlowFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			// The same double-click handler class serves navigation flows as well.
			return new ParameterFlowDoubleClickHandler();
		}

		@Override
		public final Command getReconnectSourceCommand(
				ReconnectRequest request) {
			// GEF issues a ReconnectRequest when a connection end is dragged to a new node. The
			// source end and the target end each get their own data-flow-specific command, built
			// from that request.
			return new ReconnectDataFlowSourceCommand(request);
		}

		@Override
		public final Command getReconnectTargetCommand(
				ReconnectRequest request) {
			return new ReconnectDataFlowTargetCommand(request);
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Both connection kinds use FlowConnectorLayoutEditPolicy, which takes no table
			// argument.
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	private static final class ErrorEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * Boundary presentation, but unlike the back, on-select and on-submit configs, layout
		 * comes from DefaultLayoutEditPolicy. The success event config has the same set of
		 * overrides.
		 */
		public ErrorEventGraphNodeConfig() {
			super(new WebMLBoundaryGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ErrorEventFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// ReferencingPortDoubleClickHandler is also returned by the success event config; no
			// other node config here uses it.
			return new ReferencingPortDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	private static final class GenericSystemEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * Pairs the XY presentation with DefaultLayoutEditPolicy rather than the XY layout policy
		 * the other XY-presented nodes use. It has no double-click override.
		 */
		public GenericSystemEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new GenericSystemEventFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	private static final class NavigationFlowConnectionConfig extends
			AbstractMFGraphConnectionConfig {
		/**
		 * Mirrors DataFlowConnectionConfig in base arguments, double-click handler and layout
		 * policy. Only the figure and the two reconnect command classes differ.
		 */
		public NavigationFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}

		@Override
		public final IMFFigure createFigure() {
			return new NavigationFlowFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}

		@Override
		public final Command getReconnectSourceCommand(
				ReconnectRequest request) {
			// Reconnect commands are specific to the flow type, so a navigation flow end drag
			// never goes through the data flow commands.
			return new ReconnectNavigationFlowSourceCommand(request);
		}

		@Override
		public final Command getReconnectTargetCommand(
				ReconnectRequest request) {
			return new ReconnectNavigationFlowTargetCommand(request);
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}

	private static final class OnSelectEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public OnSelectEventGraphNodeConfig() {
			// Same set of overrides as the back and on-submit event configs, with only the figure
			// class different.
			super(new WebMLBoundaryGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new OnSelectEventFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new BoundaryEventEditPolicy();
		}
	}

	private static final class OnSubmitEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public OnSubmitEventGraphNodeConfig() {
			// Same set of overrides as the back and on-select event configs, with only the figure
			// class different.
			super(new WebMLBoundaryGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new OnSubmitEventFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new BoundaryEventEditPolicy();
		}
	}

	private static final class PluginEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		/**
		 * XY presentation and XY layout policy, like the screen-level nodes, but the figure and
		 * both handlers are plugin-event specific.
		 */
		public PluginEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// The figure comes from a factory that is given only the context. modelElem is not
			// forwarded, so anything element-specific in the figure has to come through the
			// context.
			return PluginEventFigureFactory.createFigure(context);
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// This plugin-event handler and the direct-edit handler below replace the name-based
			// editing used by most node configs here.
			return new PluginEventGraphNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// PluginEventTreeNodeConfig uses this same direct-edit handler class, so graph and
			// tree editing of plugin events go through one handler type.
			return new PluginEventDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class ScreenGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public ScreenGraphNodeConfig() {
			// Screens draw as PanelFigure. The double-click handler class is shared with the
			// toolbar config.
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new PanelFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// This handler class is returned only by the screen and toolbar graph configs.
			return new JumpToLayoutViewerEditorDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class ScreenSetGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public ScreenSetGraphNodeConfig() {
			// The screen set config has the same overrides as the screen config, but it has no
			// double-click override, so that behaviour comes from the base.
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ScreenSetFigure();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class SuccessEventGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public SuccessEventGraphNodeConfig() {
			// Same set of overrides as the error event config: boundary presentation,
			// ReferencingPortDoubleClickHandler, name editing and default layout. Only the figure
			// differs.
			super(new WebMLBoundaryGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new SuccessEventFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new ReferencingPortDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new DefaultLayoutEditPolicy();
		}
	}

	private static final class ToolbarGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public ToolbarGraphNodeConfig() {
			// Same set of overrides as the screen config, including its double-click handler
			// class; only the figure differs.
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ToolbarFigure();
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new JumpToLayoutViewerEditorDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class ViewComponentGraphNodeConfig extends
			AbstractWebGraphNodeConfig {
		public ViewComponentGraphNodeConfig() {
			// View components are the only graph nodes whose figure comes from UnitFigureFactory.
			super(new WebMLXYGraphNodePresentation());
		}

		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// The context and a false flag are forwarded, while modelElem is not.
			return UnitFigureFactory.createFigure(context, false);
		}

		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// These plugin component handlers match the ones ViewComponentTreeNodeConfig returns,
			// with the graph variant of the double-click handler used here.
			return new PluginComponentGraphNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}

		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}

		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}

	private static final class ActionTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IAction> {
		/**
		 * Each tree config is typed by the same model interface it is registered under in
		 * TREE_NODE_CONFIGS, here IAction. Every tree config in this class passes the same "webml"
		 * string to its base constructor.
		 */
		public ActionTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			// Returns the shared singleton presentation rather than building one, so all tree
			// configs here use one presentation object.
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			// TREE_NODE_CONFIGS is read when this method runs. As with the graph table, it stays
			// null until the static block assigns it, so this must not be called during class
			// initialization.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class AppViewTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IAppView> {
		/**
		 * App view has no direct-edit override in the tree, just as in the graph, so the base
		 * class decides.
		 */
		public AppViewTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	private static final class BackEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IBackEvent> {
		/**
		 * The back event tree config offers name editing, matching its graph config.
		 */
		public BackEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class DataFlowTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IDataFlow> {
		/**
		 * Data flows are drawn as connections in the graph, but in the tree they are ordinary
		 * nodes with name editing.
		 */
		public DataFlowTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class ErrorEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IErrorEvent> {
		/**
		 * Error events offer name editing in the tree. Double-click handling in the tree comes
		 * from the base, unlike the graph config, which overrides it.
		 */
		public ErrorEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class GenericSystemEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IGenericSystemEvent> {
		/**
		 * The generic system event tree config mirrors its graph config: name editing, no
		 * double-click override.
		 */
		public GenericSystemEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class NavigationFlowTreeNodeConfig extends
			AbstractWebTreeNodeConfig<INavigationFlow> {
		/**
		 * Navigation flows, like data flows, are connections in the graph and plain nodes in the
		 * tree.
		 */
		public NavigationFlowTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class OnSelectEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IOnSelectEvent> {
		/**
		 * On-select events offer name editing in both views.
		 */
		public OnSelectEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class OnSubmitEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IOnSubmitEvent> {
		/**
		 * On-submit events offer name editing in both views.
		 */
		public OnSubmitEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class ParameterBindingTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IParameterBinding> {
		/**
		 * Parameter bindings appear only in the tree table. A lookup for them in the graph node or
		 * connection table returns null.
		 */
		public ParameterBindingTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class PluginEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IPluginEvent> {
		/**
		 * One of only two tree configs with a double-click override; the other is the view
		 * component config. Both return tree-specific handler types.
		 */
		public PluginEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginEventTreeNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginEventDirectEditHandler();
		}
	}

	private static final class PropertyTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IProperty> {
		/**
		 * Properties appear only in the tree table and edit by name.
		 */
		public PropertyTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class ScreenSetTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IScreenSet> {
		/**
		 * The screen set tree config overrides no direct-edit handler, just as the app view tree
		 * config doesn't.
		 */
		public ScreenSetTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
	}

	private static final class ScreenTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IScreen> {
		/**
		 * Screens edit by name in the tree. Double-click handling comes from the base, whereas the
		 * graph config supplies its own handler.
		 */
		public ScreenTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class SubEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<ISubEvent> {
		/**
		 * Sub events appear only in the tree table.
		 */
		public SubEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class SubUnitTreeNodeConfig extends
			AbstractWebTreeNodeConfig<ISubUnit> {
		/**
		 * Sub units appear only in the tree table. Their direct editing uses a dedicated handler
		 * instead of the name editor.
		 */
		public SubUnitTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubUnitDirectEditHandler();
		}
	}

	private static final class SubVRuleTreeNodeConfig extends
			AbstractWebTreeNodeConfig<ISubVRule> {
		/**
		 * Sub vrules appear only in the tree table and also have a dedicated direct-edit handler.
		 * VRuleTreeNodeConfig, by contrast, uses the name editor.
		 */
		public SubVRuleTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new SubVRuleDirectEditHandler();
		}
	}

	private static final class SuccessEventTreeNodeConfig extends
			AbstractWebTreeNodeConfig<ISuccessEvent> {
		/**
		 * Success events offer name editing in the tree.
		 */
		public SuccessEventTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class ToolbarTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IToolbar> {
		/**
		 * Toolbars offer name editing in the tree, while double-click handling comes from the
		 * base.
		 */
		public ToolbarTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class VRuleTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IVRule> {
		/**
		 * VRules appear only in the tree table.
		 */
		public VRuleTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}

	private static final class ViewComponentTreeNodeConfig extends
			AbstractWebTreeNodeConfig<IViewComponent> {
		/**
		 * View components use the plugin component handlers in both views, with a tree-specific
		 * double-click handler type here.
		 */
		public ViewComponentTreeNodeConfig() {
			super("webml");
		}

		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}

		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}

		@Override
		public final IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginComponentTreeNodeDoubleClickHandler();
		}

		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new PluginComponentDirectEditHandler();
		}
	}

	/**
	 * The keys are the model interface Class objects themselves, and HashMap matches them by Class
	 * equality. A lookup with an implementation class or another subinterface finds nothing. This
	 * table holds thirteen entries.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	/**
	 * Holds the two connection kinds, data flow and navigation flow; both are also tree node keys.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	/**
	 * Holds twenty-one entries. Six of these interfaces have no graph node or connection entry:
	 * property, parameter binding, sub event, vrule, sub vrule and sub unit.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;

	static {
		// Configs go into a local map first, and the public field receives only the completed map.
		// Putting a duplicate key would silently replace the earlier config; every key here
		// appears once.
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeConfigs = Maps
				.newHashMap();
		// Only constructors run during this block, and none of them reads a table field. The
		// methods that pass GRAPH_NODE_CONFIGS or TREE_NODE_CONFIGS to policies run after the
		// fields are assigned.
		graphNodeConfigs.put(IAppView.class, new AppViewGraphNodeConfig());
		graphNodeConfigs.put(IScreenSet.class, new ScreenSetGraphNodeConfig());
		graphNodeConfigs.put(IScreen.class, new ScreenGraphNodeConfig());
		graphNodeConfigs.put(IToolbar.class, new ToolbarGraphNodeConfig());
		graphNodeConfigs.put(IViewComponent.class,
				new ViewComponentGraphNodeConfig());
		graphNodeConfigs.put(IPluginEvent.class,
				new PluginEventGraphNodeConfig());
		graphNodeConfigs.put(IAction.class, new ActionGraphNodeConfig());
		graphNodeConfigs.put(IOnSubmitEvent.class,
				new OnSubmitEventGraphNodeConfig());
		graphNodeConfigs.put(IOnSelectEvent.class,
				new OnSelectEventGraphNodeConfig());
		graphNodeConfigs.put(IBackEvent.class, new BackEventGraphNodeConfig());
		graphNodeConfigs.put(IGenericSystemEvent.class,
				new GenericSystemEventGraphNodeConfig());
		graphNodeConfigs
				.put(ISuccessEvent.class, new SuccessEventGraphNodeConfig());
		graphNodeConfigs.put(IErrorEvent.class, new ErrorEventGraphNodeConfig());

		// The connection table is built the same way and holds only the two flow configs.
		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connectionConfigs = Maps
				.newHashMap();
		connectionConfigs.put(IDataFlow.class, new DataFlowConnectionConfig());
		connectionConfigs.put(INavigationFlow.class,
				new NavigationFlowConnectionConfig());

		// The tree table covers every graph node interface plus the flow and tree-only interfaces.
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeConfigs = Maps
				.newHashMap();
		treeNodeConfigs.put(IAppView.class, new AppViewTreeNodeConfig());
		treeNodeConfigs.put(IScreenSet.class, new ScreenSetTreeNodeConfig());
		treeNodeConfigs.put(IProperty.class, new PropertyTreeNodeConfig());
		treeNodeConfigs.put(IScreen.class, new ScreenTreeNodeConfig());
		treeNodeConfigs.put(IToolbar.class, new ToolbarTreeNodeConfig());
		treeNodeConfigs.put(IViewComponent.class,
				new ViewComponentTreeNodeConfig());

		// The flow interfaces appear in both this table and CONNECTION_CONFIGS, so the graph and
		// the tree show the same element with different configs.
		treeNodeConfigs.put(IDataFlow.class, new DataFlowTreeNodeConfig());
		treeNodeConfigs.put(INavigationFlow.class,
				new NavigationFlowTreeNodeConfig());
		treeNodeConfigs.put(IParameterBinding.class,
				new ParameterBindingTreeNodeConfig());
		treeNodeConfigs.put(IPluginEvent.class, new PluginEventTreeNodeConfig());
		treeNodeConfigs.put(ISubEvent.class, new SubEventTreeNodeConfig());
		treeNodeConfigs.put(IVRule.class, new VRuleTreeNodeConfig());
		treeNodeConfigs.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
		treeNodeConfigs.put(ISubUnit.class, new SubUnitTreeNodeConfig());
		treeNodeConfigs.put(IOnSelectEvent.class,
				new OnSelectEventTreeNodeConfig());
		treeNodeConfigs.put(IOnSubmitEvent.class,
				new OnSubmitEventTreeNodeConfig());
		treeNodeConfigs.put(IBackEvent.class, new BackEventTreeNodeConfig());
		treeNodeConfigs.put(IGenericSystemEvent.class, new GenericSystemEventTreeNodeConfig());
		treeNodeConfigs.put(ISuccessEvent.class, new SuccessEventTreeNodeConfig());
		treeNodeConfigs.put(IErrorEvent.class, new ErrorEventTreeNodeConfig());
		// Insertion order carries no meaning, because HashMap keeps no defined iteration order.
		treeNodeConfigs.put(IAction.class, new ActionTreeNodeConfig());

		// Collections.unmodifiableMap returns a read-only view, and put or remove through it
		// throws UnsupportedOperationException. The local map is referenced nowhere else, so the
		// table cannot change after initialization.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeConfigs);
		// The connection table is published the same way as the graph node table.
		CONNECTION_CONFIGS = Collections.unmodifiableMap(connectionConfigs);
		// The tree table is assigned last. Tree configs read it only when their container policy
		// method is called, after this assignment.
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeConfigs);
	}
}
