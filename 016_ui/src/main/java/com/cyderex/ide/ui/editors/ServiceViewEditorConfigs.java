/*
 * Holds the fixed tables that map each service-view model interface to its editor configuration: 9
 * graph node configs, 3 connection configs and 19 tree node configs. Each config decides, for its
 * element type, the figure, presentation, edit policies, direct-edit and double-click handlers,
 * and, for containers, which model children appear. The static block fills all three maps once at
 * class load and wraps them read-only. Configs for container nodes pass the maps back into their
 * layout or tree container edit policies, so the finished tables are also what the editors consult
 * when children are added or moved.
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
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.ui.commands.ReconnectDataFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectDataFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectErrorFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectErrorFlowTargetCommand;
import com.cyderex.ide.ui.commands.ReconnectSuccessFlowSourceCommand;
import com.cyderex.ide.ui.commands.ReconnectSuccessFlowTargetCommand;
import com.cyderex.ide.ui.editpolicies.FlowConnectorLayoutEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebMLGraphicalNodeEditPolicy;
import com.cyderex.ide.ui.editpolicies.WebViewXYLayoutEditPolicy;
import com.cyderex.ide.ui.figures.ActionFigure;
import com.cyderex.ide.ui.figures.DataFlowFigure;
import com.cyderex.ide.ui.figures.ErrorEventFigure;
import com.cyderex.ide.ui.figures.ErrorFlowFigure;
import com.cyderex.ide.ui.figures.JobFigure;
import com.cyderex.ide.ui.figures.PluginEventFigureFactory;
import com.cyderex.ide.ui.figures.ServicePortFigure;
import com.cyderex.ide.ui.figures.ServiceViewFigure;
import com.cyderex.ide.ui.figures.SetContextEventFigure;
import com.cyderex.ide.ui.figures.SuccessEventFigure;
import com.cyderex.ide.ui.figures.SuccessFlowFigure;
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
 * Holder of static tables only; it is final and every nested config is private, so the public maps
 * are the only way to reach these configurations.
 */
public final class ServiceViewEditorConfigs {

	/**
	 * Diagram node configs keyed by model interface; only the nine types put in the static block
	 * can be drawn as nodes, and a lookup must use the same interface Class object to find its
	 * entry.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
	/**
	 * Configs for the three flow types drawn as connections between nodes; each of these types
	 * also has an entry in the tree map, so it shows in both views.
	 */
	public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
	/**
	 * Outline tree configs, a wider set than the graph map: triggers, properties, sub-events,
	 * rules, parameter bindings and sub-units appear only here and never as diagram nodes.
	 */
	public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;
	
	static {
		// Plain mutable maps are filled first and published only at the end of the block, so no
		// caller can see a partly filled table through the public fields.
		Map<Class<? extends IMFElement>, IMFGraphNodeConfig> graphNodeMap = Maps.newHashMap();
		graphNodeMap.put(IServiceView.class, new ServiceViewGraphNodeConfig());
		graphNodeMap.put(IServicePort.class, new ServicePortGraphNodeConfig());
		graphNodeMap.put(IJob.class, new JobGraphNodeConfig());
		graphNodeMap.put(IOperation.class, new OperationGraphNodeConfig());
		graphNodeMap.put(IPluginEvent.class, new PluginEventGraphNodeConfig());
		graphNodeMap.put(IAction.class, new ActionGraphNodeConfig());
		graphNodeMap.put(ISetContextEvent.class, new SetContextEventGraphNodeConfig());
		graphNodeMap.put(ISuccessEvent.class, new SuccessEventGraphNodeConfig());
		graphNodeMap.put(IErrorEvent.class, new ErrorEventGraphNodeConfig());
		// Flow types go into a separate map because connection configs build figures and reconnect
		// commands with no model element or figure context, unlike node configs.
		Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connMap = Maps.newHashMap();
		connMap.put(ISuccessFlow.class, new SuccessFlowConnectionConfig());
		connMap.put(IErrorFlow.class, new ErrorFlowConnectionConfig());
		connMap.put(IDataFlow.class, new DataFlowConnectionConfig());
		// Every node and connection type from the two graph maps is repeated here, so anything
		// shown in the diagram also has a tree node.
		Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> treeNodeMap = Maps.newHashMap();
		treeNodeMap.put(IServiceView.class, new ServiceViewTreeNodeConfig());
		treeNodeMap.put(IServicePort.class, new ServicePortTreeNodeConfig());
		treeNodeMap.put(IJob.class, new JobTreeNodeConfig());
		treeNodeMap.put(ITrigger.class, new TriggerTreeNodeConfig());
		treeNodeMap.put(IProperty.class, new PropertyTreeNodeConfig());
		treeNodeMap.put(IOperation.class, new OperationTreeNodeConfig());
		treeNodeMap.put(IPluginEvent.class, new PluginEventTreeNodeConfig());
		treeNodeMap.put(ISubEvent.class, new SubEventTreeNodeConfig());
		treeNodeMap.put(IVRule.class, new VRuleTreeNodeConfig());
		treeNodeMap.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
		treeNodeMap.put(IParameterBinding.class, new ParameterBindingTreeNodeConfig());
		treeNodeMap.put(ISuccessFlow.class, new SuccessFlowTreeNodeConfig());
		treeNodeMap.put(IErrorFlow.class, new ErrorFlowTreeNodeConfig());
		treeNodeMap.put(IDataFlow.class, new DataFlowTreeNodeConfig());
		treeNodeMap.put(ISubUnit.class, new SubUnitTreeNodeConfig());
		treeNodeMap.put(ISetContextEvent.class, new SetContextEventTreeNodeConfig());
		treeNodeMap.put(IAction.class, new ActionTreeNodeConfig());
		treeNodeMap.put(ISuccessEvent.class, new SuccessEventTreeNodeConfig());
		treeNodeMap.put(IErrorEvent.class, new ErrorEventTreeNodeConfig());
		// The read-only wrappers are assigned last; the configs' createLayoutEditPolicy and
		// createTreeContainerEditPolicy read these fields when called, so calling them during this
		// static block would pass null to the policies.
		GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(graphNodeMap);
		CONNECTION_CONFIGS = Collections.unmodifiableMap(connMap);
		TREE_NODE_CONFIGS = Collections.unmodifiableMap(treeNodeMap);
	}
	
	/**
	 * Config for the top-level service view drawn as the diagram root; it uses the default
	 * presentation instead of the XY one used by the nodes inside it.
	 */
	private static final class ServiceViewGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ServiceViewGraphNodeConfig() {
			super(new DefaultWebMLGraphNodePresentation());
		}
		
		/**
		 * Builds the diagram children of a service view: whatever the superclass contributes, then
		 * all service ports, then all jobs, in that order.
		 */
		@Override
		public final List<?> doGetModelChildren(IMFElement modelElem,
				IModelChildrenBuilderContext context) {
			// The cast holds because this config is registered only under IServiceView; using it
			// for another element type would throw ClassCastException here.
			IServiceView serviceView = (IServiceView) modelElem;
			// Copies the superclass result into a new list so the appends below go to a list owned
			// here rather than to the one the superclass returned.
			List<?> children = Lists.newArrayList(super.doGetModelChildren(modelElem, context));
			// Ports are added before jobs, so with two ports and one job the children read base
			// items, port, port, job; the tree config below uses the same order.
			appendToList(children, serviceView.getServicePortList());
			appendToList(children, serviceView.getJobList());
			return children;
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// A new figure is built for each call, so no figure is shared between two edit parts.
			return new ServiceViewFigure();
		}
		
		/**
		 * A new policy per call matters because a GEF EditPolicy is installed on exactly one host
		 * edit part.
		 */
		@Override
		public final EditPolicy createGraphicalNodeEditPolicy() {
			return new WebMLGraphicalNodeEditPolicy();
		}
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Children are positioned freely by XY layout, and the policy receives the graph node
			// table so it can look up configs for the element types it handles.
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	
	/**
	 * Service port nodes sit at free XY positions, can be renamed in place through the name
	 * handler, and accept child nodes through the same XY layout policy as the service view.
	 */
	private static final class ServicePortGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ServicePortGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ServicePortFigure();
		}
		
		/**
		 * A fresh handler per call, following the same per-edit-part pattern as the policies.
		 */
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
	
	/**
	 * Job nodes repeat the service port setup with their own figure: XY presentation, name
	 * editing, connection handling and an XY layout for their children.
	 */
	private static final class JobGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public JobGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new JobFigure();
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
	
	/**
	 * Operation nodes differ from plain named nodes: the figure comes from a shared factory and
	 * both double-click and in-place editing use plugin-component handlers instead of the name
	 * handler.
	 */
	private static final class OperationGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public OperationGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// The figure depends on the builder context passed through together with the flag
			// true, so two operations may get different figures.
			return UnitFigureFactory.createFigure(context, true);
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// Double-clicking an operation in the diagram goes to the plugin-component handler;
			// the matching tree config uses a tree-specific variant of the same handler family.
			return new PluginComponentGraphNodeDoubleClickHandler();
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			// The tree config for operations returns this same handler type, so renaming works the
			// same way in both views.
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
	
	/**
	 * Plugin event nodes follow the operation pattern but use the plugin-event figure factory and
	 * the plugin-event double-click and direct-edit handlers.
	 */
	private static final class PluginEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public PluginEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			// Like operations, the figure is chosen from the builder context, not fixed per class.
			return PluginEventFigureFactory.createFigure(context);
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			return new PluginEventGraphNodeDoubleClickHandler();
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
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
	
	/**
	 * Action nodes have a fixed figure and plain name editing, but double-click goes to the
	 * generic module definition handler.
	 */
	private static final class ActionGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public ActionGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new ActionFigure();
		}
		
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
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
		}
	}
	
	/**
	 * Set-context events are drawn at XY positions but use the default layout policy rather than
	 * the XY one given to ports, jobs, operations, plugin events and actions.
	 */
	private static final class SetContextEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public SetContextEventGraphNodeConfig() {
			super(new WebMLXYGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new SetContextEventFigure();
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
			// Unlike the XY policy, this one is built without the graph node table.
			return new DefaultLayoutEditPolicy();
		}
	}
	
	/**
	 * Success event nodes use the boundary presentation, unlike the XY presentation of the other
	 * node configs here, along with the default layout policy.
	 */
	private static final class SuccessEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
		public SuccessEventGraphNodeConfig() {
			// The error event config shares this presentation, so the two event kinds are placed
			// the same way.
			super(new WebMLBoundaryGraphNodePresentation());
		}
		
		@Override
		public final IMFFigure createFigure(IMFElement modelElem,
				IMFFigureBuilderContext context) {
			return new SuccessEventFigure();
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
			// Double-click goes to the referencing-port handler, shared with error events.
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
	
	/**
	 * Error events mirror success events exactly except for the figure, so a change to one usually
	 * belongs in the other as well.
	 */
	private static final class ErrorEventGraphNodeConfig extends AbstractWebGraphNodeConfig {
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
	
	/**
	 * The three flow connection configs differ only in figure and reconnect commands; double-click
	 * handling and the connector layout policy are shared.
	 */
	private static final class SuccessFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public SuccessFlowConnectionConfig() {
			// The same string key and flag go to the base class in all three flow configs, so a
			// change here should be mirrored in the other two.
			super("gr:bendpoints", true);
		}
		
		@Override
		public final IMFFigure createFigure() {
			return new SuccessFlowFigure();
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			// All three flow types open the same parameter-flow handler on double-click.
			return new ParameterFlowDoubleClickHandler();
		}
		
		/**
		 * Dragging the source end of a success flow builds a new command from the request each
		 * time, so GEF can execute or undo it on its own.
		 */
		@Override
		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			return new ReconnectSuccessFlowSourceCommand(request);
		}
		
		/**
		 * The target end has its own command class, separate from the source end.
		 */
		@Override
		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectSuccessFlowTargetCommand(request);
		}
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			// Connections get their own layout policy, distinct from the node policies above.
			return new FlowConnectorLayoutEditPolicy();
		}
	}
	
	/**
	 * Error flows: same setup as success flows, with error-specific figure and reconnect commands.
	 */
	private static final class ErrorFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public ErrorFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}
		
		@Override
		public final IMFFigure createFigure() {
			return new ErrorFlowFigure();
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}
		
		@Override
		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			// Uses the error-flow command so that reconnecting an error flow never goes through
			// the success-flow command.
			return new ReconnectErrorFlowSourceCommand(request);
		}
		
		@Override
		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectErrorFlowTargetCommand(request);
		}
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}
	
	/**
	 * Data flows: same setup again, with data-flow figure and reconnect commands.
	 */
	private static final class DataFlowConnectionConfig extends AbstractMFGraphConnectionConfig {
		public DataFlowConnectionConfig() {
			super("gr:bendpoints", true);
		}
		
		@Override
		public final IMFFigure createFigure() {
			return new DataFlowFigure();
		}
		
		@Override
		public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
			return new ParameterFlowDoubleClickHandler();
		}
		
		@Override
		public final Command getReconnectSourceCommand(ReconnectRequest request) {
			return new ReconnectDataFlowSourceCommand(request);
		}
		
		@Override
		public final Command getReconnectTargetCommand(ReconnectRequest request) {
			return new ReconnectDataFlowTargetCommand(request);
		}
		
		@Override
		public MFLayoutEditPolicy createLayoutEditPolicy() {
			return new FlowConnectorLayoutEditPolicy();
		}
	}
	
	/**
	 * Every tree config below passes the same string to its base and returns the single shared
	 * WebMLTreePresentation, so they differ only in children, handlers and the element type
	 * parameter.
	 */
	private static final class ServiceViewTreeNodeConfig extends AbstractWebTreeNodeConfig<IServiceView> {
		public ServiceViewTreeNodeConfig() {
			super("webml");
		}
		
		@Override
		protected IMFTreeNodePresentation computePresentation() {
			// Returns a shared instance rather than a new one, so all tree nodes use the same
			// presentation object.
			return WebMLTreePresentation.INSTANCE;
		}
		
		/**
		 * Calls the superclass first and then appends ports and jobs to the children list it
		 * filled, matching the order of the diagram view.
		 */
		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IServiceView> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IServiceView element = modelChildrenInfo.getModelElement();
			// The list is taken from the info object and changed in place; nothing is returned, so
			// the appends are how the children reach the tree.
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getServicePortList());
			appendToList(children, element.getJobList());
		}
		
		@Override
		public final EditPolicy createTreeContainerEditPolicy() {
			// Each call gets a new container policy holding the full tree table, so drops into
			// this node can look up configs for any of the 19 tree types.
			return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
		}
		
		@Override
		public final IMFDirectEditHandler getDirectEditHandler() {
			return new NameDirectEditHandler();
		}
	}
	
	/**
	 * Service port tree nodes add no children of their own beyond what the base config supplies.
	 */
	private static final class ServicePortTreeNodeConfig extends AbstractWebTreeNodeConfig<IServicePort> {
		public ServicePortTreeNodeConfig() {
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
	
	/**
	 * Job tree nodes are the one other config that adds children: the job's triggers, which appear
	 * only in the tree.
	 */
	private static final class JobTreeNodeConfig extends AbstractWebTreeNodeConfig<IJob> {
		public JobTreeNodeConfig() {
			super("webml");
		}
		
		@Override
		protected IMFTreeNodePresentation computePresentation() {
			return WebMLTreePresentation.INSTANCE;
		}
		
		/**
		 * Base children come first and triggers are appended after them, so with one base child
		 * and two triggers the order is base item, trigger, trigger.
		 */
		@Override
		protected void fillModelChildren(AbstractMFTreeNodeConfig.ModelChildrenInfo<IJob> modelChildrenInfo) {
			super.fillModelChildren(modelChildrenInfo);
			IJob element = modelChildrenInfo.getModelElement();
			List<Object> children = modelChildrenInfo.getChildren();
			appendToList(children, element.getTriggerList());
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
	
	/**
	 * Triggers have no graph config, so this tree node is their only editor entry point.
	 */
	private static final class TriggerTreeNodeConfig extends AbstractWebTreeNodeConfig<ITrigger> {
		public TriggerTreeNodeConfig() {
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
	
	/**
	 * Properties appear only in the tree and are renamed through the name handler.
	 */
	private static final class PropertyTreeNodeConfig extends AbstractWebTreeNodeConfig<IProperty> {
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
	
	/**
	 * The tree view of operations keeps the plugin-component handlers of the graph config; only
	 * the double-click handler is the tree variant.
	 */
	private static final class OperationTreeNodeConfig extends AbstractWebTreeNodeConfig<IOperation> {
		public OperationTreeNodeConfig() {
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
		
		/**
		 * Tree nodes need the tree double-click interface, so this is a different handler class
		 * from the graph one even though both serve operations.
		 */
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
	 * Plugin events in the tree keep their plugin-event double-click and direct-edit handlers, as
	 * in the diagram.
	 */
	private static final class PluginEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IPluginEvent> {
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
	
	/**
	 * Sub-events appear only in the tree, with plain name editing.
	 */
	private static final class SubEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubEvent> {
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
	
	/**
	 * Rules appear only in the tree, with plain name editing.
	 */
	private static final class VRuleTreeNodeConfig extends AbstractWebTreeNodeConfig<IVRule> {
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
	
	/**
	 * Sub-rules appear only in the tree and, unlike rules, are edited in place through their own
	 * handler instead of the name handler.
	 */
	private static final class SubVRuleTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubVRule> {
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
	
	/**
	 * Parameter bindings appear only in the tree.
	 */
	private static final class ParameterBindingTreeNodeConfig extends AbstractWebTreeNodeConfig<IParameterBinding> {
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
	
	/**
	 * Flow tree nodes for success, error and data flows are identical apart from their type
	 * parameter; none of them gets a double-click handler here, unlike the graph connection
	 * configs.
	 */
	private static final class SuccessFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<ISuccessFlow> {
		public SuccessFlowTreeNodeConfig() {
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
	
	/**
	 * Error flows in the tree: same setup as success flows.
	 */
	private static final class ErrorFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<IErrorFlow> {
		public ErrorFlowTreeNodeConfig() {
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
	
	/**
	 * Data flows in the tree: same setup as success flows.
	 */
	private static final class DataFlowTreeNodeConfig extends AbstractWebTreeNodeConfig<IDataFlow> {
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
	
	/**
	 * Sub-units appear only in the tree and, like sub-rules, have their own direct-edit handler.
	 */
	private static final class SubUnitTreeNodeConfig extends AbstractWebTreeNodeConfig<ISubUnit> {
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
	
	/**
	 * Set-context events in the tree: name editing only, with none of the graph config's layout or
	 * figure setup.
	 */
	private static final class SetContextEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISetContextEvent> {
		public SetContextEventTreeNodeConfig() {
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
	
	/**
	 * Actions in the tree have no double-click handler, unlike their graph config, which opens the
	 * generic module definition handler.
	 */
	private static final class ActionTreeNodeConfig extends AbstractWebTreeNodeConfig<IAction> {
		public ActionTreeNodeConfig() {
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
	
	/**
	 * Success events in the tree have no double-click handler, unlike their graph config, which
	 * uses the referencing-port handler.
	 */
	private static final class SuccessEventTreeNodeConfig extends AbstractWebTreeNodeConfig<ISuccessEvent> {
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
	
	/**
	 * Error events in the tree match success events in the tree, in the same way the two graph
	 * configs match.
	 */
	private static final class ErrorEventTreeNodeConfig extends AbstractWebTreeNodeConfig<IErrorEvent> {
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
	
}
