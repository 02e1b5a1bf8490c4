/*
 * Sets the gr:hideAttributes flag of each given domain class to "false" to show or "true" to hide
 * its attributes. The flag of each class is applied through the root's single MFUpdater, and the
 * undo and redo operations from every update are added to the command's two lists. Undo and redo
 * replay those lists. Each path then selects the given elements and activates the editor. All
 * three run inside BusyIndicator.showWhile, so the work runs on the calling thread with busy
 * feedback.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.custom.BusyIndicator;

public final class ShowHideAllAttributesCommand extends AbstractMFCommand {

    private List<IDomainClass> entities;
    private Set<IMFElement> elementsToSelect;
    private boolean showFlag;
    /**
     * Taken from the root at construction; every entity's flag is written through this one
     * updater.
     */
    private MFUpdater updater;
    private List<IMFOperation> undoOperations;
    private List<IMFOperation> redoOperations;

    public ShowHideAllAttributesCommand(IMFRootElement rootElement, List<IDomainClass> entities, Set<IMFElement> elementsToSelect, boolean showFlag) {
      super(rootElement);
      this.entities = entities;
      this.elementsToSelect = elementsToSelect;
      this.showFlag = showFlag;
      this.updater = rootElement.getModelUpdater();
      // The label reads "Show all Attributes" or "Hide all Attributes", following showFlag.
      setLabel((showFlag ? "Show" : "Hide") + " all Attributes");
  }
  
  public final void execute() {
        // A null display makes SWT show the busy feedback on the current thread's display.
        BusyIndicator.showWhile(null,
                                new Runnable() {
                                  public void run() {
                                    MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
                                    // The lists are created afresh on each execute, so a repeated
                                    // execute does not keep operations from an earlier run.
                                    ShowHideAllAttributesCommand.this.redoOperations = new ArrayList<IMFOperation>();
                                    ShowHideAllAttributesCommand.this.undoOperations = new ArrayList<IMFOperation>();
                                    for (IDomainClass entity : ShowHideAllAttributesCommand.this.entities) {
                                      ShowHideAllAttributesCommand.this.updater.prepareToSetAttribute(entity,
                                          "gr:hideAttributes",
                                          showFlag ? "false" : "true",
                                          getClass(), 
                                          debugInfo);
                                      // One update per entity, not one batch: three entities give
                                      // three update(true) calls, each adding its own operations.
                                      RedoUndoOperations undoRedoOperations = ShowHideAllAttributesCommand.this.updater.update(true);
                                      ShowHideAllAttributesCommand.this.redoOperations.addAll(undoRedoOperations.getRedoOperations());
                                      ShowHideAllAttributesCommand.this.undoOperations.addAll(undoRedoOperations.getUndoOperations());
                                    }
                                    // Selection happens even when the entity list is empty and
                                    // nothing was written.
                                    selectEntities();
                                  }
                                });
      }
      
      private void selectEntities() {
      select(elementsToSelect);
      // Activating the editor after selecting gives focus back to it, so the selection shows
      // there.
      activate(getEditor());
      }

      public final void undo() {
        BusyIndicator.showWhile(null,
                                new Runnable() {
                                  public void run() {
                                    // With no stored operations, for example after an execute over
                                    // an empty list, undo neither changes the model nor updates
                                    // the selection.
                                    if (undoOperations != null && !undoOperations.isEmpty()) {
                                      executeOperations(undoOperations);
                                      endOperationSession();
                                      selectEntities();
                                    }
                                  }
                                });
      }

      public final void redo() {
        BusyIndicator.showWhile(null,
                                new Runnable() {
                                  public void run() {
                                    // Mirrors undo: an empty or missing redo list leaves the model
                                    // and the selection as they are.
                                    if (redoOperations != null && !redoOperations.isEmpty()) {
                                      executeOperations(redoOperations);
                                      endOperationSession();
                                      selectEntities();
                                    }
                                  }
                                });
      }
}
