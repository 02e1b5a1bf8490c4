/*
 * Sets one attribute, named by qname, on an association role to a trimmed value and clears that
 * attribute on the inverse role if there is one. canExecute and execute lazily compare both roles'
 * current values once and cache whether anything changes. execute batches both writes through the
 * root element's MFUpdater and keeps the returned undo and redo operations, which undo and redo
 * replay before revealing the role.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IAssociationRole;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public final class SetDerivationRoleQueryCommand extends AbstractMFCommand {
  private IAssociationRole role;
  /**
   * Captured at construction; null when the role has no inverse, and then only the role itself is
   * written.
   */
  private IAssociationRole invRole;
  private String qname;
  private String value;
  private boolean computed;
  private boolean changed;
  private List<IMFOperation> undoOperations;
  private List<IMFOperation> redoOperations;
 
  public SetDerivationRoleQueryCommand(IAssociationRole role, 
                                       String qname,
                                       String value, 
                                       String modelId,
                                       EditPartViewer viewer) {
    super(role);
    this.role = role;
    this.invRole = role.getInverseRole();
    this.qname = qname;
    // Null or empty becomes "" and anything else is trimmed, so "  x " is stored as "x" and "   "
    // as "".
    this.value = StringUtils.defaultIfEmpty(value, "").trim();
    setEditPartViewer(viewer);
  }
  
  public boolean canExecute() {
    if (!computed) {
      compute();
    }
    
    return changed;
  }
  
  private final void compute() {
    // The attribute is read by the path "@" plus qname; for a qname q that is "@q".
    String oldValue = role.valueOf("@" + qname);
    String oldInvValue = invRole != null ? invRole.valueOf("@" + qname) : "";
    // The command also counts as changed when the role already holds the value but the inverse
    // still has a non-empty one, so that the inverse gets cleared.
    changed = !oldValue.equals(value) || !oldInvValue.equals("");
    computed = true;
  }

  public void execute() {
    if (!computed) {
      compute();
    }
    
    if (changed) {
      MFUpdater updater = role.getRootElement().getModelUpdater();
      MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
      updater.prepareToSetAttribute(role,
                                    qname,
                                    value,
                                    getClass(), 
                                    debugInfo);
      if (invRole != null) {
        // Blanking the inverse leaves the query set on this role only.
        updater.prepareToSetAttribute(invRole,
                                      qname,
                                      "",
                                      getClass(), 
                                      debugInfo);
      }
      RedoUndoOperations ops = updater.update(true);
      redoOperations = ops.getRedoOperations();
      undoOperations = ops.getUndoOperations();
      reveal(role);
    }
  }

  public void undo() {
    // A command with no change, or one never executed, has no operations and does nothing on undo.
    if (changed && undoOperations != null) {
      executeOperations(undoOperations);
      endOperationSession();
      reveal(role);
    }
  }

  public void redo() {
    if (changed && redoOperations != null) {
      executeOperations(redoOperations);
      endOperationSession();
      reveal(role);
    }
  }
}
