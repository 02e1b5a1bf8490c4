/*
 * Adds a new screen under the single selected screen container as an undoable command. canExecute
 * allows this only when exactly one element is selected, that element is an IScreenContainer, and
 * the module definition container is not the root model. execute builds the screen, positions it,
 * gives it the first free id and a default name, and attaches it. If the enclosing app view has no
 * home yet, execute also makes the new screen its home. The model updater gathers follow-up
 * operations during execute, and undo and redo replay them around deleting or re-adding the same
 * screen object, so execute must run before either.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.ui.editors.DefinitionsEditorSelectionHandler;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;

public final class AddScreenCommand extends SelectionCommand {
  private IMFElement source;
  /**
   * Follow-up operations returned by the updater in execute; null until execute has run, which is
   * why undo and redo check it first.
   */
  private RedoUndoOperations postOperations;
  private final List<IMFOperation> undoAutoPlaceOperations = Lists
      .newArrayList();
  private final List<IMFOperation> redoAutoPlaceOperations = Lists
      .newArrayList();
  private IScreen newScreen;

  public AddScreenCommand(final String modelId){
    super(modelId);
  }
  
  @Override
  public final boolean canExecute() {
    final IMFElement model = getSingleSelectedModel();
    if ((getSelection() == null) || (getSelection().size() != 1)) {
      return false;
    }
    if (model instanceof IScreenContainer) {
      if (DefinitionsEditorSelectionHandler.isModuleDefinitionContainerAsRootModel()) {
        // Don't create screens when the module definition container is used
        // as root model
        return false; 
      }      
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final void execute() {
    final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

    source = getSingleSelectedModel();
    setRootElement(source);
    final MFUpdater updater = source.getRootElement().getModelUpdater();
    newScreen = createElement(IScreen.class, getModelId());

    // When a drop point is present it is adjusted relative to the container and stored; gr:x and
    // gr:y are then written from the stored location in both cases.
    final Point location = getLocation();
    if (location != null) {
      WebMLElementCommandHelper.updateLocation(location, newScreen, source);
      setLocation(location);
    }
    setLocation(newScreen, "gr:x", "gr:y");

    // The id is the first free screen id under the container's own id, and the same FirstFreeId
    // also feeds the default name.
    final IMFIdProvider.FirstFreeId id = source.getRootElement().getIdProvider()
        .getFirstFreeId(source.valueOf("@id"), IScreen.class, null,
            true);
    setAttribute(newScreen, "id", id.idValue);
    WebMLElementHelper.setDefaultName(newScreen, id);
    addChild(newScreen, source, null);
    final IAppView appView = (IAppView) WebModelHelper
        .getAncestorOrSelfCydeRexView(source);
    // Only an app view with an empty or missing home gets the new screen as home, and the change
    // goes through the updater so it becomes part of the post operations.
    if (Strings.isNullOrEmpty(appView.valueOf("@home"))) {
      updater.prepareToSetAttribute(appView, "home", id.idValue,
          getClass(), debugInfo);
    }
    updater.added(newScreen, getClass(), debugInfo);
    postOperations = updater.update(false);
    endOperationSession();

    setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newScreen));
    directEdit(newScreen);
  }

  @Override
  public final void undo() {
    // Post operations are undone before the screen is deleted, the reverse of the order redo uses
    // when re-adding.
    if (postOperations != null) {
      executeOperations(postOperations.getUndoOperations());
    }
    delete(newScreen);
    executeOperations(undoAutoPlaceOperations);
    endOperationSession();
    select(source);
  }

  @Override
  public final void redo() {
    addChild(newScreen, source, null);
    executeOperations(redoAutoPlaceOperations);
    if (postOperations != null) {
      executeOperations(postOperations.getRedoOperations());
    }
    endOperationSession();
    select(newScreen);
  }

}
