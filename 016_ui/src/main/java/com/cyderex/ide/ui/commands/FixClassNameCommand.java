/*
 * An undoable command that gives a domain class a unique name when its name clashes with another
 * class in the same domain model. Names clash when they are equal after conversion to a valid
 * class name and lowercasing. On the first execute, compute picks the name. The model updater then
 * applies the rename, and its redo and undo operation lists are stored. Undo and redo replay those
 * lists, and each entry point runs inside a BusyIndicator when setShowBusyIndicator(true) was
 * called before it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixClassNameCommand extends AbstractMFCommand {

  private String oldName;

  private String newName;

  private IMFElement modelElem;

  private List<IMFOperation> undoOperations;

  private List<IMFOperation> redoOperations;

  private boolean showBusyIndicator;

  public FixClassNameCommand(IMFElement modelElem, String modelId,
      EditPartViewer viewer) {
    super(modelElem);
    this.modelElem = modelElem;
    // The current name is captured when the command is built, not when it executes.
    this.oldName = modelElem.valueOf("@name");
    setEditPartViewer(viewer);
  }

  @Override
  public boolean canExecute() {
    return true;
  }

  @Override
  public void execute() {
    if (this.showBusyIndicator)
      BusyIndicator.showWhile(null, new Runnable() {
        @Override
        public void run() {
          internalExecute();
        };
      });
    else
      internalExecute();
  }

  private void internalExecute() {
    // The target name is computed only once, so later runs reuse the same name.
    if (this.newName == null)
      compute();
    if (!this.newName.equals(this.oldName)) {
      // The rename is applied only when the element has a root element. Otherwise both operation
      // lists stay null, and undo and redo do nothing.
      if (this.modelElem.getRootElement() != null) {
        MFUpdater updater = this.modelElem.getRootElement().getModelUpdater();
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        updater.prepareToSetAttribute(modelElem, "name", this.newName, getClass(),
            debugInfo);
        RedoUndoOperations undoRedoOperations = updater.update(true);
        this.redoOperations = undoRedoOperations.getRedoOperations();
        this.undoOperations = undoRedoOperations.getUndoOperations();
      }
      if (this.redoOperations != null) {
        reveal(modelElem);
      }
    }
  }

  /**
   * Collects the valid-name forms of every other class, in lower case, and keeps the old name if
   * it is free. On a clash, suffixes are tried from _2 upward. For example, "Order" against an
   * existing "order" first tries "Order_2", then "Order_3" if that one is also taken.
   */
  private void compute() {
    this.newName = this.oldName;
    Set<String> usedNames = new HashSet<String>();
    IDomainModel dataModel = ((IWebProject) this.modelElem
        .getRootElement()).getDomainModel();
    for (IDomainClass entity : dataModel
        .<IDomainClass>getElementsByQualifiedName("Class")) {
      // The element itself is excluded by identity, so its own name never counts as a clash.
      if (entity != this.modelElem)
        usedNames.add(ClassHelper.toValidClassName(entity.valueOf("@name"))
            .toLowerCase());
    }
    if (usedNames.contains(ClassHelper.toValidClassName(this.oldName)
        .toLowerCase())) {
      int index = 1;
      String tempName;
      do {
        index++;
        tempName = this.oldName + "_" + index;
      } while (usedNames.contains(ClassHelper.toValidClassName(tempName)
          .toLowerCase()));
      this.newName = tempName;
    }
  }

  @Override
  public void undo() {
    if (this.showBusyIndicator)
      BusyIndicator.showWhile(null, new Runnable() {
        @Override
        public void run() {
          internalUndo();
        }
      });
    else
      internalUndo();
  }

  private void internalUndo() {
    // Undo acts only when a rename happened and operations were recorded, then reveals the
    // element.
    if (!this.newName.equals(this.oldName) && this.undoOperations != null) {
      executeOperations(this.undoOperations);
      endOperationSession();
      reveal(this.modelElem);
    }
  }

  @Override
  public void redo() {
    if (this.showBusyIndicator)
      BusyIndicator.showWhile(null, new Runnable() {
        @Override
        public void run() {
          internalRedo();
        }
      });
    else
      internalRedo();
  }

  private void internalRedo() {
    if (!this.newName.equals(this.oldName) && this.redoOperations != null) {
      executeOperations(this.redoOperations);
      endOperationSession();
      reveal(this.modelElem);
    }
  }

  /**
   * Must be set before execute, undo or redo is called to affect how that call runs.
   */
  public void setShowBusyIndicator(boolean showBusyIndicator) {
    this.showBusyIndicator = showBusyIndicator;
  }
}
