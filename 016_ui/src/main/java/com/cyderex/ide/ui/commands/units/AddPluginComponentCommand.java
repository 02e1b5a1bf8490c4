/*
 * Adds one new plugin-defined component, either a view component or an operation, under the single
 * selected model element as an undoable command. canExecute checks the selection and the component
 * kind. execute finds or creates the container bag, builds the component with location, id, name,
 * default attributes, optional grid placement and automatic selector children, then either splices
 * it into a flow picked earlier through setFlow or wires it into the ports of its action
 * definition. Every change is recorded in the auto-place lists, the supplementary operations and
 * the post-update operations, which undo replays in reverse order and redo replays forward.
 */
package com.cyderex.ide.ui.commands.units;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.core.operations.ParameterFlowClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetDataFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.AbstractAddParameterFlowCommand;
import com.cyderex.ide.ui.commands.WebMLElementCommandHelper;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;

public final class AddPluginComponentCommand extends AbstractAddPluginComponentCommand {
  /**
   * Operations returned by the model updater at the end of execute; null until execute has run,
   * which is why undo and redo check it.
   */
  private RedoUndoOperations postOperations;
  /**
   * Flow removals and additions made by fillSupplementaryOperations; undo runs them before
   * deleting the component, redo runs them after re-adding it.
   */
  private final RedoUndoOperations supplementaryOperations = new RedoUndoOperations();
  /**
   * Filled by AutoPlacer.placeOnGrid during execute; undo runs the undo list after the layout unit
   * is deleted, and redo runs the redo list before the layout unit is re-added.
   */
  private final List<IMFOperation> undoAutoPlaceOperations = Lists
      .newArrayList();
  private final List<IMFOperation> redoAutoPlaceOperations = Lists
      .newArrayList();
  /**
   * Bag element that receives the new component; kept so redo can attach the same component to the
   * same parent.
   */
  private IMFElement parent;
  private IPluginComponent<?> newPluginComponent;
  private IMFElement newLayoutUnit;
  /**
   * Set only when auto placement ran; the layout unit is attached here only if both this and
   * newLayoutUnit are non-null.
   */
  private IMFElement layoutLocation;
  /**
   * Holds the selector from the last automatic conditional-expression sub type handled in execute;
   * stays null when there is none.
   */
  private IMFElement selectorElement;
  protected final IComponentType componentType;
  private final ComponentsProjectType componentsProjectType;
  /**
   * Refreshed from the current selection in both canExecute and execute; undo selects it again.
   */
  protected IMFElement source;
  /**
   * Action flow the new operation will be spliced into; non-null only after setFlow has accepted a
   * flow.
   */
  private IParameterFlow fFlow;

  /**
   * Both the component type and its plugin model's project type must be non-null, or construction
   * fails; the project type is later used by setFlow to read the types of flow endpoints.
   */
  public AddPluginComponentCommand(IComponentType componentType) {
    super("webml");
    this.componentType = Preconditions.checkNotNull(componentType);
    this.componentsProjectType = Preconditions.checkNotNull(
        componentType.getPluginModel().getType());
    // A new drop location invalidates any flow chosen for the old one, so the pending splice is
    // dropped.
    addLocationListener(new LazySelectionAction.ILocationListener() {
      @Override
      public void locationChanged(Point oldLocation, Point newLocation) {
        setFlow(null);
      }
    });

  }

  public IPluginComponent<?> getNewPluginComponent() {
    return newPluginComponent;
  }

  public IParameterFlow getFlow() {
    return fFlow;
  }

  /**
   * Accepts a flow only when it is an action flow, the new type is an operation, the logical
   * source is a data-flow source element and the target a data-flow target element. When an
   * endpoint is itself a plugin component, its type must support that role and the new type must
   * support the flow kind in the opposite role; for example, a success flow from plugin component
   * A needs A's type to be a data-flow source and the new type to be a success-flow target.
   * Returns true only when fFlow was set.
   */
  public boolean setFlow(IParameterFlow flow) {
    // Cleared first, so a rejected flow also discards any flow accepted earlier.
    fFlow = null;
    if (flow instanceof IActionFlow && componentType.isOperation()) {
      IParameterHolder srcFlow = flow.getSourceElementLogically();
      ITargetParameterFlowElement tgxFlow = flow.getTargetElement();
      if (srcFlow instanceof ISourceDataFlowElement
          && tgxFlow instanceof ITargetDataFlowElement) {
        // The source endpoint will feed the new component, so the new type is checked as a target.
        if (srcFlow instanceof IPluginComponent<?>) {
          ITopPluginType<?, ?, ?> srcComponentType = (ITopPluginType<?, ?, ?>) UnitHelper
              .getPluginPropertyHolder(srcFlow, componentsProjectType);
          if (srcComponentType == null
              || !srcComponentType.isDataFlowSource()) {
            return false;
          }
          if (flow instanceof IDataFlow
              && !componentType.isDataFlowTarget()) {
            return false;
          }
          if (flow instanceof ISuccessFlow
              && !componentType.isSuccessFlowTarget()) {
            return false;
          }
          if (flow instanceof IErrorFlow
              && !componentType.isErrorFlowTarget()) {
            return false;
          }
        }
        // The target endpoint will be fed by the new component, so the new type is checked as a
        // source.
        if (tgxFlow instanceof IPluginComponent<?>) {
          ITopPluginType<?, ?, ?> tgxComponentType = (ITopPluginType<?, ?, ?>) UnitHelper
              .getPluginPropertyHolder(tgxFlow, componentsProjectType);
          if (tgxComponentType == null
              || !tgxComponentType.isDataFlowTarget()) {
            return false;
          }
          if (flow instanceof IDataFlow
              && !componentType.isDataFlowSource()) {
            return false;
          }
          if (flow instanceof ISuccessFlow
              && !componentType.isSuccessFlowSource()) {
            return false;
          }
          if (flow instanceof IErrorFlow
              && !componentType.isErrorFlowSource()) {
            return false;
          }
        }
        fFlow = flow;
        return true;
      }
      return false;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean canExecute() {
    // Assigned before the selection-size check, so source tracks the selection even when the
    // command is disabled.
    source = getSingleSelectedModel();
    if (getSelection() == null || getSelection().size() != 1) {
      return false;
    }
    // Panels accept only content components and operation containers only operations; any other
    // selection disables the command.
    if (source instanceof IGenericPanelLike) {
      return componentType.isContent();
    }
    else if (source instanceof IOperationContainer) {
      if (!componentType.isOperation()) {
        return false;
      }
      // only one InitJob operation is allowed per job
      if ("InitJob".equals(componentType.getName())) {
        if (!(source instanceof IJob)) {
          return false;
        }
        // An existing operation whose qualified name equals the type name counts as an InitJob
        // already present.
        for (Iterator<IOperation> iterator = ((IJob) source)
            .getPluginComponentList().iterator(); iterator
            .hasNext();) {
          IOperation op = iterator.next();
          if (componentType.getName().equals(op.getQualifiedName()))
            return false;
        }
        return true;
      }
      else
        return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void execute() {
    // Captured before the model changes; when null, no flow is spliced and only the
    // action-definition wiring in fillSupplementaryOperations can apply.
    IParameterFlow flow = fFlow;
    MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
    source = getSingleSelectedModel();
    setRootElement(source);
    Class<? extends IPluginComponentBag<?>> pluginComponentBagPublicType;
    Class<? extends IPluginComponent<?>> pluginComponentPublicType;
    // The container kind selects the public bag and element interfaces; checkState throws if the
    // component type does not fit that kind, and any other selection throws a RuntimeException.
    if (source instanceof IViewComponentContainer) {
      pluginComponentBagPublicType = IViewComponents.class;
      pluginComponentPublicType = IViewComponent.class;
      Preconditions.checkState(componentType.isContent());
    }
    else if (source instanceof IOperationContainer) {
      pluginComponentBagPublicType = IOperations.class;
      pluginComponentPublicType = IOperation.class;
      Preconditions.checkState(componentType.isOperation());
    }
    else {
      throw new RuntimeException(
          "Invalid selected element " + source);
    }
    // The bag's qualified tag is read from its interface; an existing bag child is reused,
    // otherwise a new bag is created and added to the source first so the component has a parent.
    String bagTag = Preconditions.checkNotNull(
        MFElementHelper.readQualifiedName(pluginComponentBagPublicType));
    parent = source.selectSingleElement(bagTag);
    if (parent == null) {
      parent = createElement(pluginComponentBagPublicType, getModelId());
      addChild(parent, source, null);
    }
    newPluginComponent = (IPluginComponent<?>) createGenericElement(pluginComponentPublicType,
        componentType.getName(), getModelId());
    // A drop location is adjusted relative to the source by the helper and stored back before the
    // element's gr:x and gr:y attributes are set.
    Point location = getLocation();
    if (location != null) {
      WebMLElementCommandHelper.updateLocation(location, newPluginComponent,
          source);
      setLocation(location);
    }
    setLocation(newPluginComponent, "gr:x", "gr:y");
    // The id is the first free one under the bag's parent id with the type's id prefix; its index
    // also numbers the default name.
    IMFIdProvider.FirstFreeId firstFreeId = source.getRootElement()
        .getIdProvider()
        .getFirstFreeId(parent.getParentElement().valueOf("@id"),
            componentType.getIdPrefix(), null, true);
    setAttribute(newPluginComponent, "id", firstFreeId.idValue);
    setNameAttribute(newPluginComponent, (ITopPluginType<?, ?, ?>) componentType,
        firstFreeId.idIndex);

    // Properties with a blank attribute name are skipped and a non-empty default value is written
    // as-is. Otherwise a site-view property is filled only when exactly one site view of its type
    // is available; zero or several leave it unset, and lookup failures are logged without
    // stopping the command.
    for (IPluginProperty<?> prop : componentType.getProperties()) {
      String attrName = prop.get("attributeName");
      if (StringUtils.isBlank(attrName)) {
        continue;
      }
      String defaultValue = prop.get("defaultValue");
      if (!defaultValue.equals("")) {
        setAttribute(newPluginComponent, attrName, defaultValue);
        continue;
      }
      else if (IComponentProperty.Type.SITE_VIEW == prop
          .getPropertyType()) {
        try {
          List<ISiteView> availableSiteViews = SiteViewPropertyItem
              .getAvailableSiteViews(
                  (IWebProject) parent.getRootElement(),
                  prop.get("type"));
          if (availableSiteViews != null
              && availableSiteViews.size() == 1) {
            setAttribute(newPluginComponent, attrName,
                availableSiteViews.get(0).<String> valueOf("@id"));
          }
        }
        catch (Throwable e) {
          Logs.logError(e, e.getLocalizedMessage(),
              WRUIPlugin.getDefault().getBundle());
        }
      }
    }

    // The component is attached to the bag only after its attributes are set.
    addChild(newPluginComponent, parent, null);
    // Auto placement runs only when the preference is on and the type asks for it; the placer
    // records its own undo and redo operations in the two lists.
    if (WRUIPlugin.getDefault().getPreferenceStore()
        .getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")
        && componentType.isAutoPlaceLayoutUnit()) {
      AutoPlacer.LayoutPlacement placement = AutoPlacer.placeOnGrid(newPluginComponent,
          source, undoAutoPlaceOperations, redoAutoPlaceOperations,
          source.getRootElement());
      layoutLocation = (IMFElement) placement.getLocation();
      newLayoutUnit = (IMFElement) placement.getLayoutItem();
      if (layoutLocation != null && newLayoutUnit != null) {
        addChild(newLayoutUnit, layoutLocation, null);
      }
    }
    // Each automatic conditional-expression sub type adds a selector child with an id derived from
    // the component's id, defaultPolicy fill and booleanOperator and, plus one KeyCondition child.
    for (ISubPluginType<?, ?, ?, ?> subUnitType : componentType
        .getSubPluginTypes()) {
      if (subUnitType instanceof IConditionalExpression<?, ?, ?, ?>) {
        IConditionalExpression<?, ?, ?, ?> selector = (IConditionalExpression<?, ?, ?, ?>) subUnitType;
        if (selector.isAutomatic()) {
          selectorElement = createGenericElement(ISubUnit.class,
              selector.getElementName(), getModelId());
          IMFIdProvider.FirstFreeId selectorFirstFreeId = newPluginComponent
              .getRootElement().getIdProvider()
              .getFirstFreeId(newPluginComponent.<String> valueOf("@id"),
                  subUnitType.getIdPrefix(), null, true);
          setAttribute(selectorElement, "id", selectorFirstFreeId.idValue);
          setAttribute(selectorElement, "defaultPolicy", "fill");
          setAttribute(selectorElement, "booleanOperator", "and");
          addChild(selectorElement, newPluginComponent, null);
          IMFElement keyCondition = createGenericElement(ISubUnit.class,
              "KeyCondition", getModelId());
          ISubPluginType<?, ?, ?, ?> type = subUnitType
              .getSubPluginType("KeyCondition");
          // Without a KeyCondition sub type the condition is still added, but with none of these
          // attributes.
          if (type != null) {
            IMFIdProvider.FirstFreeId conditionFirstFreeId = newPluginComponent
                .getRootElement().getIdProvider()
                .getFirstFreeId(selectorElement.<String> valueOf("@id"),
                    type.getIdPrefix(), null, true);
            setAttribute(keyCondition, "id", conditionFirstFreeId.idValue);
            // For example, a name prefix of "cond" and an id index of 2 give the name cond2.
            setAttribute(keyCondition, "name",
                type.getNamePrefix() + conditionFirstFreeId.idIndex);
            setAttribute(keyCondition, "predicate", "in");
            setAttribute(keyCondition, "implied", "false");
          }
          addChild(keyCondition, selectorElement, null);
        }
      }
    }
    // The updater learns of the component and layout unit before the supplementary flows, and
    // update(true) then yields the post operations kept for undo and redo.
    fillNewElement(newPluginComponent);
    MFUpdater updater = parent.getRootElement().getModelUpdater();
    updater.added(newPluginComponent, getClass(), debugInfo);
    if (newLayoutUnit != null) {
      updater.added(newLayoutUnit, getClass(), debugInfo);
    }
    fillSupplementaryOperations(newPluginComponent, flow,
        supplementaryOperations, getRootElement(), getClass(), debugInfo);
    postOperations = updater.update(true);
    // The label uses the component's display text; direct edit starts only when the type has no
    // custom label provider and the subclass allows it, otherwise the component is just selected.
    setLabel("Add " + WebMLElementLabelProvider.INSTANCE
        .getText(newPluginComponent));
    if (!CustomComponentLabelProviders
        .hasCustomLabelProvider((IPluginPropertyHolder) componentType)) {
      if (isEnableDirectEdit()) {
        directEdit(newPluginComponent);
      }
      else {
        select(newPluginComponent);
      }
    }
    else {
      select(newPluginComponent);
    }
  }

  /**
   * Subclasses may return false to skip direct edit and only select the new component.
   */
  protected boolean isEnableDirectEdit() {
    return true;
  }

  /**
   * Reverses execute: post-update operations first, then flow changes, then the component and
   * layout unit are removed and the auto-placement changes undone, before the session ends and the
   * original selection returns.
   */
  @Override
  public void undo() {
    if (postOperations != null) {
      executeOperations(postOperations.getUndoOperations());
    }
    executeOperations(supplementaryOperations.getUndoOperations());
    delete(newPluginComponent);
    if (newLayoutUnit != null) {
      delete(newLayoutUnit);
    }
    executeOperations(undoAutoPlaceOperations);
    endOperationSession();
    select(source);
  }

  /**
   * Replays execute's recorded changes forward, re-adding the same component and layout unit
   * objects rather than creating new ones.
   */
  @Override
  public void redo() {
    addChild(newPluginComponent, parent, null);
    executeOperations(supplementaryOperations.getRedoOperations());
    executeOperations(redoAutoPlaceOperations);
    if (newLayoutUnit != null) {
      addChild(newLayoutUnit, layoutLocation, null);
    }
    if (postOperations != null) {
      executeOperations(postOperations.getRedoOperations());
    }
    endOperationSession();
    select(newPluginComponent);
  }

  /**
   * Static helper with two cases for a new operation. With a flow, the original flow is removed
   * and replaced by two automatic-coupling flows of the same public type, source to new component
   * and new component to the old target, so A to B becomes A to new to B. Without a flow, inside
   * an action definition, it wires the component to the input port and the default success and
   * error ports as its type permits. Every change goes into the given operations so the command
   * can undo it.
   */
  private static void fillSupplementaryOperations(
      IPluginComponent<?> newPluginComponent,
      IParameterFlow flow,
      RedoUndoOperations operations,
      IMFRootElement rootElement,
      Class<?> sourceClass,
      MFUpdater.MFUpdaterDebugInfo debugInfo) {
    String newPluginComponentId = newPluginComponent.<String> valueOf("@id");
    IMFElement parent = newPluginComponent.getParentElementLogically();
    if (newPluginComponent instanceof IOperation) {
      if (flow != null) {
        MFUpdater updater = parent.getRootElement().getModelUpdater();
        Class<? extends IMFElement> flowPublicType = flow.getPublicType();
        IParameterHolder srcFlow = flow.getSourceElementLogically();
        ITargetParameterFlowElement tgxFlow = flow.getTargetElement();
        IMFElement newDataFlow = null;
        // Only a flow not marked automaticCoupling keeps a copy renamed to DataFlow, with fixed
        // bendpoints, added under the source.
        if (!"true".equals(flow.<String> valueOf("@automaticCoupling"))) {
          Element flowElement = ((MFElement) flow).getDOMElement();
          Element clone = MFElementHelper.createCopy(flowElement, "webml");
          clone.setQName(
              flowElement.getQName().getDocumentFactory().createQName("DataFlow"));
          newDataFlow = MFElementHelper.createElement(clone, "webml");
          ((MFElement) newDataFlow).setAttribute("gr:bendpoints", "96,-75,-104,-75");
        }
        // The removal is recorded before the additions, so undoing the operations restores the
        // original flow after the new ones are gone.
        Operations.removeNode(flow, operations, rootElement);
        if (newDataFlow != null) {
          Operations.addNode(newDataFlow,
              srcFlow, null, false, operations, rootElement);
          updater.added(newDataFlow, sourceClass, debugInfo);
        }
        // The new flow is created as a child of the source and pointed at the new component's id
        // through the TO attribute.
        MFElement newIncomingFlow = WebMLElementHelper.createElement(flowPublicType,
            srcFlow, rootElement, true, false);
        newIncomingFlow.setAttribute(
            ParameterFlowClipboardHandler.TO.getAttributeName(),
            newPluginComponentId);
        newIncomingFlow.setAttribute(
            ParameterFlowClipboardHandler.AUTOMATIC_COUPLING.getAttributeName(),
            "true");
        Operations.addNode(newIncomingFlow,
            srcFlow, null, false, operations, rootElement);
        updater.added(newIncomingFlow, sourceClass, debugInfo);
        // The outgoing flow is created as a child of the new component and points at the original
        // target's id.
        MFElement newOutgoingFlow = WebMLElementHelper.createElement(flowPublicType,
            newPluginComponent, rootElement, true, false);
        newOutgoingFlow.setAttribute(
            ParameterFlowClipboardHandler.TO.getAttributeName(),
            tgxFlow.<String> valueOf("@id"));
        newOutgoingFlow.setAttribute(
            ParameterFlowClipboardHandler.AUTOMATIC_COUPLING.getAttributeName(),
            "true");
        Operations.addNode(newOutgoingFlow,
            newPluginComponent, null, false, operations, rootElement);
        updater.added(newOutgoingFlow, sourceClass, debugInfo);
      }
      else if (parent instanceof IActionDefinition) {
        IActionDefinition actionDefinition = (IActionDefinition) parent;
        // The new component is already attached to the bag, so a count above one means another
        // component exists; any other component, more than one action, or an input port with
        // outgoing success flows leaves the wiring to the user.
        if (actionDefinition.getPluginComponentList()
            .size() > 1
            || actionDefinition.getActionList().size() > 1) {
          return;
        }
        IInputPortDefinition inputPortDefinition = actionDefinition
            .getInputPortDefinition();
        if (inputPortDefinition != null
            && !inputPortDefinition.getOutgoingSuccessFlowList().isEmpty()) {
          return;
        }
        // Being static, the helper resolves the type again from the project that holds the model
        // file, not from the command's fields.
        ITopPluginType<?, ?, ?> componentType = UnitHelper.getTopPluginType(
            newPluginComponent,
            ComponentsProjectType.getSupportedType(
                MFPlugin.getDefault().getFile(rootElement).getProject()));
        // The input port feeds the new component only if its type can be a success-flow target.
        if (componentType.isSuccessFlowTarget()) {
          AbstractAddParameterFlowCommand.addFlow(ISuccessFlow.class,
              inputPortDefinition, newPluginComponent, rootElement, operations);
        }
        // Success and error outputs are connected to the action definition's default success and
        // error ports according to the type's source capabilities.
        if (componentType.isSuccessFlowSource()) {
          AbstractAddParameterFlowCommand.addFlow(ISuccessFlow.class,
              newPluginComponent, actionDefinition.getDefaultSuccessPortDefinition(),
              rootElement, operations);
        }
        if (componentType.isErrorFlowSource()) {
          AbstractAddParameterFlowCommand.addFlow(IErrorFlow.class,
              newPluginComponent, actionDefinition.getDefaultErrorPortDefinition(),
              rootElement, operations);
        }
      }
    }
  }
}
