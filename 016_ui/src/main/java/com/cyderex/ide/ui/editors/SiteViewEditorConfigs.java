/*
 * Builds three static, read-only lookup tables that tell the site-view editors how to handle each
 * kind of model element: one for nodes on the graphical canvas, one for the flow connections drawn
 * between them, and one for nodes in the outline tree. Each table maps a model interface class to
 * a small config object. The config's methods hand back a new figure, edit policy, double-click
 * handler or direct-edit handler on each call. Container-style configs pass their own table into
 * the layout or tree edit policy they create. The tables are filled by static initializers in the
 * order they appear, and each is wrapped as unmodifiable before it is assigned to its public
 * field.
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
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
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
import com.cyderex.ide.ui.figures.AlternativeFigure;
import com.cyderex.ide.ui.figures.AreaFigure;
import com.cyderex.ide.ui.figures.DataFlowFigure;
import com.cyderex.ide.ui.figures.ErrorEventFigure;
import com.cyderex.ide.ui.figures.InputPortFigure;
import com.cyderex.ide.ui.figures.JumpEventFigure;
import com.cyderex.ide.ui.figures.LandingEventFigure;
import com.cyderex.ide.ui.figures.MasterContainerFigure;
import com.cyderex.ide.ui.figures.ModuleFigure;
import com.cyderex.ide.ui.figures.NavigationFlowFigure;
import com.cyderex.ide.ui.figures.OnLoadEventFigure;
import com.cyderex.ide.ui.figures.OnSelectEventFigure;
import com.cyderex.ide.ui.figures.OnSubmitEventFigure;
import com.cyderex.ide.ui.figures.OutputPortFigure;
import com.cyderex.ide.ui.figures.PanelFigure;
import com.cyderex.ide.ui.figures.PluginEventFigureFactory;
import com.cyderex.ide.ui.figures.SetContextEventFigure;
import com.cyderex.ide.ui.figures.SiteViewFigure;
import com.cyderex.ide.ui.figures.SuccessEventFigure;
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
 * Holds only static state and private nested config classes, so other code reaches the configs
 * solely through the three public maps; the nested configs keep no fields of their own, and
 * everything they return is built fresh per call.
 */
public final class SiteViewEditorConfigs {
  /**
   * Canvas node configs keyed by model interface class, 19 entries in all. A plain get with an
   * interface that has no entry returns null, so only the element types listed below get a canvas
   * node config from this table.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> GRAPH_NODE_CONFIGS;
  static {
    // Filled through a local mutable map so the public field is assigned exactly once, already
    // fully populated; the local reference is never stored elsewhere.
    Map<Class<? extends IMFElement>, IMFGraphNodeConfig> map = Maps.newHashMap();
    // The site view is the only canvas config built with the default presentation; every other
    // entry uses either the XY or the boundary presentation.
    map.put(ISiteView.class, new SiteViewGraphNodeConfig());
    map.put(IArea.class, new AreaGraphNodeConfig());
    map.put(IPage.class, new PageGraphNodeConfig());
    map.put(IMasterContainer.class, new MasterContainerGraphNodeConfig());
    map.put(IAlternative.class, new AlternativeGraphNodeConfig());
    // View components take their figure and both handlers from plugin-oriented factories and
    // handlers, unlike the fixed figures used by most other entries.
    map.put(IViewComponent.class, new ViewComponentGraphNodeConfig());

    // plugin events
    map.put(IPluginEvent.class, new PluginEventGraphNodeConfig());

    // actions
    map.put(IAction.class, new ActionGraphNodeConfig());

    // modules
    map.put(IModule.class, new ModuleGraphNodeConfig());

    // events
    map.put(IJumpEvent.class, new JumpEventGraphNodeConfig());
    // Jump, landing and set-context events pair the XY presentation with a default layout policy,
    // while the on-submit, on-select and on-load events that follow pair the boundary presentation
    // with a boundary event layout policy.
    map.put(ILandingEvent.class, new LandingEventGraphNodeConfig());
    map.put(IOnSubmitEvent.class, new OnSubmitEventGraphNodeConfig());
    map.put(IOnSelectEvent.class, new OnSelectEventGraphNodeConfig());
    map.put(IOnLoadEvent.class, new OnLoadEventGraphNodeConfig());
    map.put(ISetContextEvent.class, new SetContextEventGraphNodeConfig());
    // Success and error events, like the two port kinds below, combine the boundary presentation
    // with a default layout policy and a referencing-port double-click handler.
    map.put(ISuccessEvent.class, new SuccessEventGraphNodeConfig());
    map.put(IErrorEvent.class, new ErrorEventGraphNodeConfig());

    // ports
    map.put(IInputPort.class, new InputPortGraphNodeConfig());
    map.put(IOutputPort.class, new OutputPortGraphNodeConfig());

    // Once wrapped, any put or remove through the public field throws
    // UnsupportedOperationException, and because the local map escapes nowhere else the contents
    // are fixed after class initialization. Until this assignment runs the field is still null, so
    // nothing that reads it may run during the puts above.
    GRAPH_NODE_CONFIGS = Collections.unmodifiableMap(map);
  }

  /**
   * Config for the root canvas node. It is the only canvas config that overrides neither the
   * double-click nor the direct-edit handler, so both come from the base config.
   */
  private static final class SiteViewGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    /**
     * The default presentation chosen here is the one difference in construction between this
     * config and the area-level configs that follow.
     */
    public SiteViewGraphNodeConfig() {
      super(new DefaultWebMLGraphNodePresentation());
    }

    /**
     * Both arguments are ignored; each call builds a new figure, so no two edit parts share a
     * figure instance.
     */
    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new SiteViewFigure();
    }

    /**
     * Every canvas config returns this same graphical node policy type, so connection creation
     * behaves alike across all node kinds listed here.
     */
    @Override
    public final EditPolicy createGraphicalNodeEditPolicy() {
      return new WebMLGraphicalNodeEditPolicy();
    }

    /**
     * The table is read when this method runs, not when the config is constructed, so calling it
     * before GRAPH_NODE_CONFIGS is assigned would hand the policy null. Passing the table itself
     * lets the policy consult the same per-type configs used for every other canvas node.
     */
    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new WebViewXYLayoutEditPolicy(GRAPH_NODE_CONFIGS);
    }
  }

  /**
   * Area nodes use the XY presentation and can be renamed in place, but define no double-click
   * action of their own.
   */
  private static final class AreaGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public AreaGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new AreaFigure();
    }

    /**
     * A new name-editing handler is returned per call, so no edit state carries over between two
     * direct-edit sessions.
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
   * Page nodes share their whole shape with master containers below: XY presentation, in-place
   * renaming, and a double-click that opens the layout viewer editor.
   */
  private static final class PageGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public PageGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      // Pages are drawn with the panel figure rather than a page-specific figure class.
      return new PanelFigure();
    }

    /**
     * Returns a new handler per call; this is one of the two canvas configs that route a
     * double-click to the layout viewer editor.
     */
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

  /**
   * Mirrors the page config apart from the figure class, so a change to one of the two usually
   * needs the same change in the other.
   */
  private static final class MasterContainerGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public MasterContainerGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new MasterContainerFigure();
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

  /**
   * Alternative nodes are renamable containers with the XY layout policy and no double-click
   * override.
   */
  private static final class AlternativeGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public AlternativeGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new AlternativeFigure();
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
   * View component nodes delegate figure choice, double-click and direct edit to plugin-component
   * classes, so behaviour can vary per component rather than being fixed here.
   */
  private static final class ViewComponentGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public ViewComponentGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      // The figure depends on the builder context, which the factory receives along with a false
      // flag; the model element argument is not used.
      return UnitFigureFactory.createFigure(context, false);
    }

    @Override
    public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
      // This graph-node handler type differs from the tree-node handler the view component's tree
      // config returns, so the two views handle a double-click through separate classes.
      return new PluginComponentGraphNodeDoubleClickHandler();
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      // Direct edit goes through the plugin-component handler instead of the plain name handler
      // used by most configs.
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
   * Plugin event nodes follow the same delegation pattern as view components, but through
   * plugin-event factories and handlers.
   */
  private static final class PluginEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public PluginEventGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      // Only the builder context is passed to the factory; the model element argument is ignored,
      // as in most configs here.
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
   * Action nodes and module nodes differ only in their figure class; both open the generic module
   * definition on double-click.
   */
  private static final class ActionGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public ActionGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new ActionFigure();
    }

    @Override
    public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
      // The same handler class serves both the action and the module config, so changing what it
      // opens affects both node kinds.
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
   * Module nodes mirror the action config apart from the figure.
   */
  private static final class ModuleGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public ModuleGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      // Module figures, like action figures, are fixed classes built with no reference to the
      // model element or context.
      return new ModuleFigure();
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
   * Jump event nodes use the XY presentation but a default layout policy, and define no
   * double-click action.
   */
  private static final class JumpEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public JumpEventGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new JumpEventFigure();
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
      // Unlike the container configs, this policy receives no config table, so jump event nodes
      // are not handed the node table for their children.
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * Landing event nodes are configured exactly like jump event nodes except for the figure class.
   */
  private static final class LandingEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public LandingEventGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new LandingEventFigure();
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
   * First of three boundary events (on-submit, on-select, on-load) whose configs differ only in
   * figure class.
   */
  private static final class OnSubmitEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public OnSubmitEventGraphNodeConfig() {
      // The boundary presentation is used for every event and port kind attached to another node's
      // edge, as opposed to the XY presentation used for free-standing nodes.
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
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
      // Only these three boundary events get the boundary event policy; the success and error
      // events, though also boundary-presented, use the default layout policy.
      return new BoundaryEventEditPolicy();
    }
  }

  /**
   * Same shape as the on-submit config, with its own figure class.
   */
  private static final class OnSelectEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public OnSelectEventGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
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

  /**
   * Same shape as the on-submit config, with its own figure class.
   */
  private static final class OnLoadEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public OnLoadEventGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new OnLoadEventFigure();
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

  /**
   * Set-context event nodes are configured like jump and landing events: XY presentation, default
   * layout policy, no double-click action.
   */
  private static final class SetContextEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public SetContextEventGraphNodeConfig() {
      super(new WebMLXYGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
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
      return new DefaultLayoutEditPolicy();
    }
  }

  /**
   * Success events are boundary-presented and open their referenced port on double-click, like
   * error events and both port kinds.
   */
  private static final class SuccessEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public SuccessEventGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new SuccessEventFigure();
    }

    @Override
    public final IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler getDoubleClickHandler() {
      // The referencing-port handler is shared by the success, error, input port and output port
      // configs, so any change to it affects all four.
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
   * Identical to the success event config apart from the figure class.
   */
  private static final class ErrorEventGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public ErrorEventGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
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
   * Input port nodes share their full config shape with success and error events.
   */
  private static final class InputPortGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public InputPortGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new InputPortFigure();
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
   * Output port nodes mirror the input port config apart from the figure class.
   */
  private static final class OutputPortGraphNodeConfig
      extends
        AbstractWebGraphNodeConfig {
    public OutputPortGraphNodeConfig() {
      super(new WebMLBoundaryGraphNodePresentation());
    }

    @Override
    public final IMFFigure createFigure(
        IMFElement modelElem,
        IMFFigureBuilderContext context) {
      return new OutputPortFigure();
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
   * Connection configs keyed by model interface class, with exactly two entries, one for data
   * flows and one for navigation flows. It is filled after GRAPH_NODE_CONFIGS because static
   * initializers run in textual order.
   */
  public static final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> CONNECTION_CONFIGS;
  static {
    // Built in a local map and published once, as with the node table above.
    Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> map = Maps.newHashMap();
    map.put(IDataFlow.class, new DataFlowConnectionConfig());
    map.put(INavigationFlow.class, new NavigationFlowConnectionConfig());
    // The unmodifiable wrapper makes the two-entry table fixed once class initialization finishes.
    CONNECTION_CONFIGS = Collections.unmodifiableMap(map);
  }

  /**
   * Data flow connections: each end is reconnected through a dedicated data-flow command, and a
   * double-click goes to the parameter flow handler.
   */
  private static final class DataFlowConnectionConfig
      extends
        AbstractMFGraphConnectionConfig {
    public DataFlowConnectionConfig() {
      // Both connection configs pass the same string key and true flag to the base config, so any
      // change here should normally be made in both.
      super("gr:bendpoints", true);
    }

    @Override
    public final IMFFigure createFigure() {
      // No arguments are available here, so the connection figure can depend only on its class,
      // never on the model element.
      return new DataFlowFigure();
    }

    @Override
    public final IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler getDoubleClickHandler() {
      // Data and navigation flows share this handler, so the same double-click handling applies to
      // both connection kinds.
      return new ParameterFlowDoubleClickHandler();
    }

    @Override
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      // A new command is built from each reconnect request; source and target moves are kept as
      // separate command classes so each end is validated and applied on its own.
      return new ReconnectDataFlowSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      // Target-side counterpart of the source reconnect command above, also built fresh from the
      // request.
      return new ReconnectDataFlowTargetCommand(request);
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      // Connection layout uses the flow connector policy, which receives no config table, unlike
      // the container node policies.
      return new FlowConnectorLayoutEditPolicy();
    }
  }

  /**
   * Navigation flow connections follow the data flow config exactly, swapping in
   * navigation-specific figure and reconnect command classes.
   */
  private static final class NavigationFlowConnectionConfig
      extends
        AbstractMFGraphConnectionConfig {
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
    public final Command getReconnectSourceCommand(ReconnectRequest request) {
      // Reconnecting a navigation flow's source uses its own command class, distinct from the data
      // flow one.
      return new ReconnectNavigationFlowSourceCommand(request);
    }

    @Override
    public final Command getReconnectTargetCommand(ReconnectRequest request) {
      // Navigation-flow counterpart of the data flow target reconnect command.
      return new ReconnectNavigationFlowTargetCommand(request);
    }

    @Override
    public MFLayoutEditPolicy createLayoutEditPolicy() {
      return new FlowConnectorLayoutEditPolicy();
    }
  }

  /**
   * Outline tree configs keyed by model interface class, 31 entries. Beyond the 19 canvas types it
   * also covers properties, variables, condition expressions, sub events, rules, flows, parameter
   * bindings, sub units and event parameters, which appear only in the tree.
   */
  public static final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> TREE_NODE_CONFIGS;
  static {
    // Filled last of the three tables, so the node and connection tables are already assigned when
    // this block runs.
    Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> map = Maps.newHashMap();
    // Every tree config below passes the same string to its base config and returns the shared
    // tree presentation singleton.
    map.put(ISiteView.class, new SiteViewTreeNodeConfig());
    map.put(IProperty.class, new PropertyTreeNodeConfig());
    map.put(IVariable.class, new VariableTreeNodeConfig());
    map.put(IConditionExpression.class, new ConditionExpressionTreeNodeConfig());
    map.put(IArea.class, new AreaTreeNodeConfig());
    map.put(IAlternative.class, new AlternativeTreeNodeConfig());
    map.put(IPage.class, new PageTreeNodeConfig());
    map.put(IMasterContainer.class, new MasterContainerTreeNodeConfig());
    map.put(IViewComponent.class, new ViewComponentTreeNodeConfig());
    map.put(IPluginEvent.class, new PluginEventTreeNodeConfig());
    map.put(ISubEvent.class, new SubEventTreeNodeConfig());
    map.put(IVRule.class, new VRuleTreeNodeConfig());
    map.put(ISubVRule.class, new SubVRuleTreeNodeConfig());
    map.put(IDataFlow.class, new DataFlowTreeNodeConfig());
    map.put(INavigationFlow.class, new NavigationFlowTreeNodeConfig());
    map.put(IParameterBinding.class, new ParameterBindingTreeNodeConfig());
    map.put(ISubUnit.class, new SubUnitTreeNodeConfig());
    map.put(IJumpEvent.class, new JumpEventTreeNodeConfig());
    map.put(ILandingEvent.class, new LandingEventTreeNodeConfig());
    map.put(IOnSelectEvent.class, new OnSelectEventTreeNodeConfig());
    map.put(IOnSubmitEvent.class, new OnSubmitEventTreeNodeConfig());
    map.put(IOnLoadEvent.class, new OnLoadEventTreeNodeConfig());
    map.put(ISetContextEvent.class, new SetContextEventTreeNodeConfig());
    map.put(ISuccessEvent.class, new SuccessEventTreeNodeConfig());
    map.put(IErrorEvent.class, new ErrorEventTreeNodeConfig());
    map.put(ILandingEventParameter.class, new LandingEventParameterTreeNodeConfig());
    map.put(IJumpBackEventParameter.class, new JumpBackEventParameterTreeNodeConfig());
    map.put(IAction.class, new ActionTreeNodeConfig());
    map.put(IModule.class, new ModuleTreeNodeConfig());
    map.put(IInputPort.class, new InputPortTreeNodeConfig());
    map.put(IOutputPort.class, new OutputPortTreeNodeConfig());
    // As with the other tables, TREE_NODE_CONFIGS stays null until this assignment, so tree
    // container policies must not be created while the puts above are running.
    TREE_NODE_CONFIGS = Collections.unmodifiableMap(map);
  }

  /**
   * Root tree config: name-based direct edit and no extra children beyond what the base config
   * fills in.
   */
  private static final class SiteViewTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISiteView> {
    public SiteViewTreeNodeConfig() {
      // Each tree config passes this same string to the base constructor; the per-type difference
      // lies only in the overridden methods.
      super("webml");
    }

    @Override
    protected IMFTreeNodePresentation computePresentation() {
      // The presentation is a shared singleton, so it must not hold per-node state; every tree
      // config returns the same instance.
      return WebMLTreePresentation.INSTANCE;
    }

    @Override
    public final EditPolicy createTreeContainerEditPolicy() {
      // The table is read at call time and handed to the policy, so children dropped into this
      // node are matched against the same per-type tree configs.
      return new DefaultTreeContainerEditPolicy(TREE_NODE_CONFIGS);
    }

    @Override
    public final IMFDirectEditHandler getDirectEditHandler() {
      return new NameDirectEditHandler();
    }
  }

  /**
   * Property nodes use only the common tree behaviour: shared presentation, table-backed container
   * policy and name editing.
   */
  private static final class PropertyTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IProperty> {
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
   * Variable nodes use the same common tree behaviour as property nodes.
   */
  private static final class VariableTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IVariable> {
    public VariableTreeNodeConfig() {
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
   * Condition expressions get a tree config here and are also appended as children by the page and
   * master container configs below; they have no canvas config.
   */
  private static final class ConditionExpressionTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IConditionExpression> {
    public ConditionExpressionTreeNodeConfig() {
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
   * Area nodes in the tree use only the common behaviour, unlike their canvas config, which also
   * sets a figure and layout policy.
   */
  private static final class AreaTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IArea> {
    public AreaTreeNodeConfig() {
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
   * Alternative tree nodes use only the common behaviour.
   */
  private static final class AlternativeTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IAlternative> {
    public AlternativeTreeNodeConfig() {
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
   * Page tree nodes add their condition expressions to the children the base config computes.
   */
  private static final class PageTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IPage> {
    public PageTreeNodeConfig() {
      super("webml");
    }

    @Override
    protected IMFTreeNodePresentation computePresentation() {
      return WebMLTreePresentation.INSTANCE;
    }

    /**
     * The base call fills the standard children first, so condition expressions always come after
     * them in the tree. Dropping the super call would leave the page showing only its condition
     * expressions.
     */
    @Override
    protected void fillModelChildren(
        AbstractMFTreeNodeConfig.ModelChildrenInfo<IPage> modelChildrenInfo) {
      super.fillModelChildren(modelChildrenInfo);
      IPage element = modelChildrenInfo.getModelElement();
      List<Object> children = modelChildrenInfo.getChildren();
      // Appends to the same list object the info holds, so the result is seen without returning
      // anything.
      appendToList(children, element.getConditionExpressionList());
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
   * Master container tree nodes extend their children exactly as page tree nodes do.
   */
  private static final class MasterContainerTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IMasterContainer> {
    public MasterContainerTreeNodeConfig() {
      super("webml");
    }

    @Override
    protected IMFTreeNodePresentation computePresentation() {
      return WebMLTreePresentation.INSTANCE;
    }

    @Override
    protected void fillModelChildren(
        AbstractMFTreeNodeConfig.ModelChildrenInfo<IMasterContainer> modelChildrenInfo) {
      // Base children first, then condition expressions, matching the order used for pages.
      super.fillModelChildren(modelChildrenInfo);
      IMasterContainer element = modelChildrenInfo.getModelElement();
      List<Object> children = modelChildrenInfo.getChildren();
      appendToList(children, element.getConditionExpressionList());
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
   * View component tree nodes are one of two tree configs with their own double-click handler; the
   * other is the plugin event config.
   */
  private static final class ViewComponentTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IViewComponent> {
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

    /**
     * A tree-specific handler type, separate from the graph-node handler used on the canvas for
     * the same element type.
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
   * Plugin event tree nodes use plugin-event handlers for both double-click and direct edit,
   * matching their canvas config.
   */
  private static final class PluginEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IPluginEvent> {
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
   * Sub events appear only in the tree and use the common behaviour with name editing.
   */
  private static final class SubEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISubEvent> {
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
   * Rule nodes use the common tree behaviour with name editing.
   */
  private static final class VRuleTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IVRule> {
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
   * Sub-rule nodes are one of two tree configs whose direct edit is not name-based; the sub-unit
   * config is the other.
   */
  private static final class SubVRuleTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISubVRule> {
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
      // A dedicated handler replaces the name handler, so in-place editing of a sub rule goes
      // through its own logic.
      return new SubVRuleDirectEditHandler();
    }
  }

  /**
   * Data flows have both a connection config on the canvas and this node config in the tree.
   */
  private static final class DataFlowTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IDataFlow> {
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
   * Navigation flows, like data flows, appear both as canvas connections and as tree nodes.
   */
  private static final class NavigationFlowTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<INavigationFlow> {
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

  /**
   * Parameter bindings exist only as tree nodes and use the common behaviour.
   */
  private static final class ParameterBindingTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IParameterBinding> {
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
   * Sub-unit nodes use a dedicated direct-edit handler instead of name editing.
   */
  private static final class SubUnitTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISubUnit> {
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
   * Jump event tree nodes add their jump-back parameters after the base children.
   */
  private static final class JumpEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IJumpEvent> {
    public JumpEventTreeNodeConfig() {
      super("webml");
    }

    @Override
    protected IMFTreeNodePresentation computePresentation() {
      return WebMLTreePresentation.INSTANCE;
    }

    @Override
    protected void fillModelChildren(
        AbstractMFTreeNodeConfig.ModelChildrenInfo<IJumpEvent> modelChildrenInfo) {
      // The base children come first and the jump-back parameters are appended after them;
      // dropping the super call would hide the event's other children.
      super.fillModelChildren(modelChildrenInfo);
      IJumpEvent element = modelChildrenInfo.getModelElement();
      List<Object> children = modelChildrenInfo.getChildren();
      appendToList(children, element.getJumpBackEventParameterList());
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
   * Landing event tree nodes add their landing parameters the same way jump events add jump-back
   * parameters.
   */
  private static final class LandingEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ILandingEvent> {
    public LandingEventTreeNodeConfig() {
      super("webml");
    }

    @Override
    protected IMFTreeNodePresentation computePresentation() {
      return WebMLTreePresentation.INSTANCE;
    }

    @Override
    protected void fillModelChildren(
        AbstractMFTreeNodeConfig.ModelChildrenInfo<ILandingEvent> modelChildrenInfo) {
      // Base children first, then landing parameters, so parameters always sit at the end of the
      // node's child list.
      super.fillModelChildren(modelChildrenInfo);
      ILandingEvent element = modelChildrenInfo.getModelElement();
      List<Object> children = modelChildrenInfo.getChildren();
      appendToList(children, element.getLandingEventParameterList());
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
   * The on-select, on-submit and on-load tree configs are identical apart from their element type
   * parameter.
   */
  private static final class OnSelectEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IOnSelectEvent> {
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

  private static final class OnSubmitEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IOnSubmitEvent> {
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

  private static final class OnLoadEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IOnLoadEvent> {
    public OnLoadEventTreeNodeConfig() {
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
   * Set-context event tree nodes use the common behaviour with no extra children.
   */
  private static final class SetContextEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISetContextEvent> {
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
   * Success and error event tree nodes use the common behaviour; their referencing-port
   * double-click exists only on the canvas.
   */
  private static final class SuccessEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ISuccessEvent> {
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

  private static final class ErrorEventTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IErrorEvent> {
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

  /**
   * Landing event parameters have their own tree config so they can be shown and renamed once the
   * landing event config appends them as children.
   */
  private static final class LandingEventParameterTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<ILandingEventParameter> {
    public LandingEventParameterTreeNodeConfig() {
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
   * Jump-back parameters get a config for the same reason, being appended as children by the jump
   * event config.
   */
  private static final class JumpBackEventParameterTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IJumpBackEventParameter> {
    public JumpBackEventParameterTreeNodeConfig() {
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
   * Action tree nodes use name editing only; the generic module definition double-click is set on
   * the canvas config alone.
   */
  private static final class ActionTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IAction> {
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
   * Module tree nodes match the action tree config.
   */
  private static final class ModuleTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IModule> {
    public ModuleTreeNodeConfig() {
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
   * Input port tree nodes use the common behaviour with name editing.
   */
  private static final class InputPortTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IInputPort> {
    public InputPortTreeNodeConfig() {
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
   * Output port tree nodes mirror the input port tree config, the last entry in the tree table.
   */
  private static final class OutputPortTreeNodeConfig
      extends
        AbstractWebTreeNodeConfig<IOutputPort> {
    public OutputPortTreeNodeConfig() {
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
