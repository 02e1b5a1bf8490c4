/*
 * Connects a source to a target through a parameter-flow command, and can first create a plug-in
 * component so the flow ends on it. canStart picks and configures the flow command. When the flow
 * cannot complete directly, the pie-menu hook updateCommand asks for a component type and prepares
 * a component-adding command. execute runs the component add, if one was prepared, and then the
 * flow, recording redo and undo operations. undo and redo replay those recorded operations instead
 * of re-running the sub-commands.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.units.AddPluginComponentCommand;
import com.cyderex.ide.ui.dialogs.ChainContributorTypeHelper;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;

/**
 * Create a plug-in component where required and connect it to the outgoing connector.<br/>
 * This command can be completed if we can either complete the outgoing connection or can add both the plug-in component
 * and its connection.
 */
public abstract class AbstractChainContributorCommand extends AbstractAddWebMLConnectorCommand implements MFPieMenuControl.ICommandUpdater {
  /**
   * Collects the redo and undo operations from execute, including those returned by the model
   * updater.
   */
  private final RedoUndoOperations operations = new RedoUndoOperations();
  /**
   * Set by canStart; null when no flow command could start.
   */
  private AbstractAddParameterFlowCommand<?, ?, ?> connectionCommand;
  /**
   * Set only by updateCommand when a component must be created; execute adds that component before
   * the flow.
   */
  private AddPluginComponentCommand addOperationCommand;

  public AbstractChainContributorCommand(String modelId) {
    super(modelId);
  }

  protected abstract AbstractAddParameterFlowCommand<?, ?, ?> retrieveConnectionCommand();

  @Override
  public boolean canStart() {
    AbstractAddParameterFlowCommand<?, ?, ?> cmd = retrieveConnectionCommand();
    if (cmd != null) {
      cmd.setEditor(getEditor());
      cmd.setSource(getSource());
      cmd.setTarget(getTarget());
      // A candidate that cannot start is dropped, so the field ends up null and the command
      // reports that it cannot start.
      if (!cmd.canStart()) {
        cmd = null;
      }
    }
    connectionCommand = cmd;
    if (connectionCommand != null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean canComplete() {
    // Completion uses the same test as start, which fetches and reconfigures the flow command
    // again each time.
    return canStart();
  }

  @Override
  public final void undo() {
    operations.executeUndoOperations();
    endOperationSession();
  }

  @Override
  public final void redo() {
    operations.executeRedoOperations();
    endOperationSession();
  }

  @Override
  public void execute() {
    // Requires a successful canStart, which leaves the flow command set.
    Preconditions.checkNotNull(connectionCommand);
    MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
    IMFElement startingModel = getSourceModel();
    IMFRootElement rootElement = setRootElement(startingModel.getRootElement());
    Preconditions.checkNotNull(rootElement);
    MFUpdater updater = getRootElement().getModelUpdater();

    GraphicalEditPart target = getTarget();
    // Component path: the new component becomes the flow's target through its edit part, found in
    // the viewer's registry, so the registry must hold it once the add has executed.
    if (addOperationCommand != null) {
      addOperationCommand.setEditor(getEditor());
      addOperationCommand.setSelection(Collections.singletonList(target));
      Preconditions.checkState(addOperationCommand.canExecute());
      addOperationCommand.execute();
      IOperation endingModel = (IOperation) addOperationCommand.getNewPluginComponent();
      Preconditions.checkNotNull(endingModel);
      updater.added(endingModel, getClass(), debugInfo);
      // Redo re-adds the component under its parent; undo deletes it.
      operations.addRedoOperation(new AddChildMFOperation(endingModel, endingModel.getParentElement(), null, rootElement));
      operations.addUndoOperation(new DeleteMFOperation(endingModel, rootElement));

      GraphicalEditPart endingGraphicalEditPart = (GraphicalEditPart) EditParts.getEditPartRegistry(getEditor()
            .getGraphicalViewer()).get(endingModel);
      connectionCommand.setTarget(Preconditions.checkNotNull(endingGraphicalEditPart));
    }
    // Runs against the original target, or against the new component when one was added.
    connectionCommand.execute();
    IParameterFlow flow = Preconditions.checkNotNull(connectionCommand.getNewFlow());
    operations.addRedoOperation(new AddChildMFOperation(flow, flow.getSourceElement(), null, rootElement));
    operations.addUndoOperation(new DeleteMFOperation(flow, rootElement));
    updater.added(flow, getClass(), debugInfo);
    // Changes the updater collected during execute are applied, and their operations are appended
    // so that undo and redo cover them too.
    final RedoUndoOperations postOperations = updater.update(false);
    operations.addAll(postOperations);
    endOperationSession();
  }

  @Override
  public boolean updateCommand(Command command) {
    // Only updates itself; the flow command must already have been set by canStart.
    Preconditions.checkArgument(command == this);
    // If the flow can complete directly, no component is needed.
    if (connectionCommand.canComplete()) {
      return true;
    }
    // The cursor location is taken before the type is selected and is used to place the new
    // component.
    Point location = getEditor().getGraphicalViewer().getCursorLocation();
    ITopPluginType componentType = ChainContributorTypeHelper.selectType(getEditor(), getTargetModel());
    // A selection that is not a component type, including null, leaves the command not updatable
    // and prepares nothing.
    if (!(componentType instanceof IComponentType)) {
      return false;
    }
    connectionCommand.disableEndingCommand();
    addOperationCommand = new AddPluginComponentCommand((IComponentType) componentType);
    addOperationCommand.setLocation(location);
    return true;
  }
}
