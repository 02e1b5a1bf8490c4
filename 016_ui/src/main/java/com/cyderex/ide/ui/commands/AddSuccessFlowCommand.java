/*
 * Creates success flows through the shared parameter-flow command, while the static canConnect
 * decides whether a flow may start at a source and end at a target. doCanStart and doCanComplete
 * both call canConnect with the source cardinality check on; doCanStart passes no target. No
 * direct edit is requested after creation, and no event type is supplied for boundary event
 * containers.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Realm;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetSuccessFlowElement;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class AddSuccessFlowCommand
    extends
    AbstractAddParameterFlowCommand<ISuccessFlow, ISourceSuccessFlowElement, ITargetSuccessFlowElement> {

  public AddSuccessFlowCommand(final String modelId) {    
    super(ISuccessFlow.class, false, modelId);   
  }

  @Override
  boolean requireDirectEdit(IMFElement newElement) {
    return false;
  }  

  @Override
  Class<? extends IBoundaryEvent> getEventPublicType(
      @Nonnull IBoundaryEventsContainer<?> sourceModel,
      @Nonnull ITargetSuccessFlowElement targetModel) {
    return null;
  }

  @Override
  void checkNewCreatedFlow(ISuccessFlow newFlow) {
    if (MFDebugHelper.ENABLED) {
      Preconditions.checkArgument(newFlow instanceof ISuccessFlow);
      IParameterFlow flow = newFlow;
      Preconditions
          .checkArgument(flow.getSourceElement() instanceof ISourceSuccessFlowElement);
      Preconditions
          .checkArgument(flow.getTargetElement() instanceof ITargetSuccessFlowElement);
    }
  }

  @Override
  protected void fillFlow(final MFElement newFlow) {
    // Nothing to do
  }

  @Override
  protected boolean doCanStart(final IMFElement sourceModel) {
    return canConnect(sourceModel, null, true);
  }

  @Override
  protected boolean doCanComplete(final IMFElement sourceModel, final IMFElement targetModel) {
    return canConnect(sourceModel, targetModel, true);
  }

  /**
   * Checks run in this order: target kind, source kind, self loop, realm, source plugin type and
   * cardinality, then target plugin type and loops. A null target returns after the source checks,
   * which is how doCanStart asks about the source alone.
   */
  public static final boolean canConnect(final @Nonnull IMFElement sourceModel,
      final @Nullable IMFElement targetModel, boolean checkSourceCardinality) {
    if (sourceModel == null) {
      return false;
    }
    // The project must have a supported components project type; a null result makes checkNotNull
    // throw NullPointerException instead of returning false.
    ComponentsProjectType componentsProjectType = Preconditions
        .checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault()
            .getFile(sourceModel.getRootElement()).getProject()));

    if (targetModel != null && !(targetModel instanceof ITargetSuccessFlowElement)) {
      return false;
    }
    if (!(sourceModel instanceof ISourceSuccessFlowElement)) {
      return false;
    }
    if (sourceModel == targetModel) {
      // Self loop flows are not supported
      return false;
    }    
    // Only a source whose Realm.get result is Realm.OML can start a success flow.
    if (Realm.get(sourceModel) != Realm.OML) {
      return false;
    }

    // A plugin source must be an operation whose top plugin type is found and allows success flows
    // out.
    if (sourceModel instanceof IPluginComponent) {
      if (!(sourceModel instanceof IOperation)) {
        return false;
      }
      ITopPluginType unitType = UnitHelper.getTopPluginType(sourceModel, componentsProjectType);
      if (unitType == null) {
        return false;
      }
      if (!unitType.isSuccessFlowSource()) {
        return false;
      }
      // A type with multiple success flow cardinality turns the outgoing-flow check off; e.g. such
      // an operation passes with two flows already out, while a plain source with one outgoing
      // flow fails below.
      checkSourceCardinality = checkSourceCardinality && !unitType.isMultipleSuccessFlowCardinality();
    }
    if (checkSourceCardinality && !((ISourceSuccessFlowElement) sourceModel).getOutgoingSuccessFlowList().isEmpty()) {
      return false;
    }
    if (targetModel == null) {
      return true;
    }
    // Plugin targets follow the same rules, with isSuccessFlowTarget in place of
    // isSuccessFlowSource.
    if (targetModel instanceof IPluginComponent) {
      if (!(targetModel instanceof IOperation)) {
        return false;
      }
      ITopPluginType unitType = UnitHelper.getTopPluginType(targetModel, componentsProjectType);
      if (unitType == null) {
        return false;
      }
      if (!unitType.isSuccessFlowTarget()) {
        return false;
      }
    }
    // Even a pair that passed every check above is refused when areLoop reports true for it.
    if (areLoop(sourceModel, targetModel)) {
      return false;
    }
    return true;
  }

  
}
