/*
 * Applies a DerivationPropertyItem.Info to an attribute: its derivation query and, when present,
 * its type, content type and blob storage type. The changes go as one batch through the root
 * element's MFUpdater. canExecute and execute compare the new info with a snapshot of the
 * attribute once, lazily, and cache the result; an equal info makes the command do nothing.
 * execute stores the undo and redo operations the updater returns, and undo and redo replay those
 * lists instead of writing the attributes again.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetDerivationQueryCommand extends AbstractMFCommand {
  private IAttribute attr;
  private DerivationPropertyItem.Info value;
  private DerivationPropertyItem.Info oldValue;
  /**
   * Guards compute so the comparison runs once, before execute changes the attribute; comparing
   * afterwards would see the new state and report no change.
   */
  private boolean computed;
  private boolean changed;
  private List<IMFOperation> undoOperations;
  private List<IMFOperation> redoOperations;

  public SetDerivationQueryCommand(IAttribute modelElem, DerivationPropertyItem.Info value, String modelId, 
      EditPartViewer viewer) {
    super(modelElem);
    this.attr = modelElem;
    this.value = value;
    setEditPartViewer(viewer);
  }
  
  public boolean canExecute() {
    if (!computed) {
      compute();
    }
    
    return changed; 
  }
  
  private final void compute() {
    // The snapshot is read from the attribute's current state and compared with Info.equals.
    oldValue = new DerivationPropertyItem.Info(attr);
    changed = !oldValue.equals(value);
    computed = true;
  }

  public void execute() {
    if (!computed) {
      compute();
    }
    
    if (changed) {
      String text = value.getDerivationQuery();
      // A null query skips the whole update, including type, content type and storage type, so no
      // operations are stored and undo and redo do nothing.
      if (text != null) {
        MFUpdater updater = attr.getRootElement().getModelUpdater();
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        // A query that is empty or blank once its prefix is removed is written as null, which
        // clears the attribute instead of storing a bare prefix.
        if (StringUtils.isBlank(DomainModelHelper.removeQueryPrefix(text))) {
          text = null;
        }
        updater.prepareToSetAttribute(attr,
                                      "derivationQuery",
                                      text,
                                      getClass(), 
                                      debugInfo);
        text = value.getType();
        if (text != null) {
          updater.prepareToSetAttribute(attr,
                                        "type",
                                        text,
                                        getClass(), 
                                        debugInfo);
          // Whenever a type is written, subType is reset to the empty string so no sub-type from
          // the old type remains.
          updater.prepareToSetAttribute(attr,
                                        "subType",
                                        "",
                                        getClass(), 
                                        debugInfo);
        }
        text = value.getContentType();
        if (text != null) {
          updater.prepareToSetAttribute(attr,
                                        "contentType",
                                        text,
                                        getClass(), 
                                        debugInfo);
        }
        text = value.getBlobStorageType();
        if (text != null) {
          updater.prepareToSetAttribute(attr,
                        "storageType",
                        text,
                        getClass(), 
                        debugInfo);
        }
        // update(true) applies all the prepared settings at once and returns the operations that
        // undo and redo replay.
        RedoUndoOperations ops = updater.update(true);
        redoOperations = ops.getRedoOperations();
        undoOperations = ops.getUndoOperations();
        reveal(attr);
      }
    }
  }

  public void undo() {
    // Also does nothing when execute found no change or skipped the update, because the operation
    // lists are still null then.
    if (changed && undoOperations != null) {
      executeOperations(undoOperations);
      endOperationSession();
      reveal(attr);
    }
  }

  public void redo() {
    if (changed && redoOperations != null) {
      executeOperations(redoOperations);
      endOperationSession();
      reveal(attr);
    }
  }
}
