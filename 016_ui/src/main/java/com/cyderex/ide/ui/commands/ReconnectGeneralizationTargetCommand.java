/*
 * Moves the superclass end of a generalization to the domain class under the drop target by
 * rewriting its superClass attribute to that class's id. canExecute works out once whether the
 * move changes anything and caches both that answer and the new id. execute then keeps the
 * updater's undo and redo lists, which undo and redo replay. Because execute tests the cached
 * flag, it does nothing unless canExecute has already run and found a change.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.gef.requests.ReconnectRequest;

public class ReconnectGeneralizationTargetCommand extends AbstractMFCommand {

	/**
	 * Id of the new superclass, filled in by compute and written by execute.
	 */
	private String newId;
  private ReconnectRequest request;
  /**
   * computed makes compute run only once; changed holds its cached result.
   */
  private boolean computed;
  private boolean changed;

  private List<IMFOperation> undoOperations;
  private List<IMFOperation> redoOperations;

  public ReconnectGeneralizationTargetCommand(ReconnectRequest rq) {
    super("webml");
    setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IGeneralization.class));           //$NON-NLS-1$
    request = rq;
    
    setRootElement(getGeneralization().getRootElement());
  }
  
  protected IGeneralization getGeneralization() {
    return (IGeneralization) request.getConnectionEditPart().getModel();
  }

  /**
   * May return null when the drop target yields no domain class, and compute then reports no
   * change.
   */
  protected IDomainClass getNewTargetDomainClass() {
    IWebMLElement newTarget = (IWebMLElement) request.getTarget().getModel();
		return AddGeneralizationCommand.getTargetDomainClass(newTarget);
  }


  private final void compute() {
    changed = false;

		IDomainClass targetEntity = getNewTargetDomainClass();
		if (targetEntity != null) {
	    IGeneralization gen = getGeneralization();
			IDomainClass sourceEntity = AddGeneralizationCommand.getSourceDomainClass(gen
					.getParentElement());

      // If the two classes are already linked by a generalization, the reconnect is blocked.
      changed = !AddGeneralizationCommand.connectedByGeneralization(targetEntity, sourceEntity);
    }
    
    if (changed) {
      IGeneralization gen = getGeneralization();
      String oldId = gen.valueOf("@superClass");                     //$NON-NLS-1$
      
      IWebMLElement newTarget = getNewTargetDomainClass();
      newId = newTarget.valueOf("@id");                            //$NON-NLS-1$
      
      // Reconnecting to the current superclass, where the old id equals the new id, changes
      // nothing and leaves the command disabled.
      changed = !oldId.equals(newId);
    }

    computed = true;
  }


  public final boolean canExecute() {
    if (!computed) {
      compute();
    }
    return changed;
  }


  public void execute() {
    if (changed) {
      IGeneralization gen = getGeneralization();
      IMFRootElement rootElement = gen.getRootElement();
      if (rootElement != null) {
        MFUpdater updater = rootElement.getModelUpdater();
        MFUpdaterDebugInfo debugInfo = MFUpdaterDebugInfo.get();
        updater.prepareToSetAttribute(gen, "superClass", newId, getClass(), debugInfo); //$NON-NLS-1$
        // The updater hands back the redo and undo lists that redo and undo replay later.
        RedoUndoOperations undoRedoOperations = updater.update(true);
        redoOperations = undoRedoOperations.getRedoOperations();
        undoOperations = undoRedoOperations.getUndoOperations();
      }

      // The generalization is revealed only when the update produced redo operations.
      if (redoOperations != null) {
        reveal(gen);
      }
    }
  }


  public void undo() {
    // Both lists stay null if execute never ran or found no root element, and undo then does
    // nothing.
    if (changed && undoOperations != null) {
      executeOperations(undoOperations);
      endOperationSession();
      reveal(getGeneralization());
    }
  }


  public void redo() {
    if (changed && redoOperations != null) {
      executeOperations(redoOperations);
      endOperationSession();
      reveal(getGeneralization());
    }
  }

}
