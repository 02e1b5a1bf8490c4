/*
 * Moves one end of an association to another domain class when that end is dragged in the diagram.
 * sourceFlag selects the end and with it the sourceClass or targetClass attribute. Both the
 * current and the dropped-on end resolve to a domain class, with an attribute standing for its
 * parent class. execute has the root's model updater rewrite that attribute and keeps the
 * resulting operations, which undo and redo replay.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.requests.ReconnectRequest;

abstract class AbstractReconnectAssociationCommand extends AbstractMFCommand {
   private final RedoUndoOperations operations = new RedoUndoOperations();
   private final ReconnectRequest request;
   private final boolean sourceFlag;

   public AbstractReconnectAssociationCommand(ReconnectRequest request, boolean sourceFlag) {
      super("webml");
      this.sourceFlag = sourceFlag;
      this.request = request;
      // The request must already carry a connection edit part whose model is an IAssociation; the
      // cast fails otherwise.
      this.setRootElement(this.getAssociation().getRootElement());
      this.setLabel("Reconnect " + WebMLElementLabelProvider.getGenericText(IAssociation.class));
   }

   private String getAttributeName() {
      return this.sourceFlag ? "sourceClass" : "targetClass";
   }

   private IDomainClass getOldDomainClass() {
      ConnectionEditPart connection = this.request.getConnectionEditPart();
      Object model = (this.sourceFlag ? connection.getSource() : connection.getTarget()).getModel();
      if (model instanceof IDomainClass) {
         return (IDomainClass)model;
      } else {
         // Any other model, including null, resolves to null, and canExecute rejects that case.
         return model instanceof IAttribute ? ((IAttribute)model).getParentDomainClass() : null;
      }
   }

   private IDomainClass getNewDomainClass() {
      Object model = this.request.getTarget().getModel();
      if (model instanceof IDomainClass) {
         return (IDomainClass)model;
      } else {
         return model instanceof IAttribute ? ((IAttribute)model).getParentDomainClass() : null;
      }
   }

   private IAssociation getAssociation() {
      return (IAssociation)this.request.getConnectionEditPart().getModel();
   }

   public final void undo() {
      this.operations.executeUndoOperations();
      this.endOperationSession();
   }

   public final void redo() {
      this.operations.executeRedoOperations();
      this.endOperationSession();
   }

   /**
    * Refused in four cases: a non-editable project, an association id listed as unchangeable, a
    * drop target with no domain class, or the same class as before (compared by identity).
    */
   public boolean canExecute() {
      IAssociation association = this.getAssociation();
      if (!MFMultiEditor.isEditableProject(association)) {
         return false;
      } else if (WebMLElementHelper.getUnchangeableIds().contains(association.valueOf("@id"))) {
         return false;
      } else {
         IDomainClass newDomainClass = this.getNewDomainClass();
         if (newDomainClass != null && newDomainClass != this.getOldDomainClass()) {
            return true;
         } else {
            return false;
         }
      }
   }

   public void execute() {
      MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
      IAssociation association = this.getAssociation();
      // Depends on canExecute having returned true; with no new domain class this line would
      // throw.
      String newDomainClassId = this.getNewDomainClass().valueOf("@id");
      MFUpdater updater = this.getRootElement().getModelUpdater();
      updater.prepareToSetAttribute(association, this.getAttributeName(), newDomainClassId, this.getClass(), debugInfo);
      RedoUndoOperations postOperations = updater.update(false);
      this.operations.addAll(postOperations);
      this.endOperationSession();
   }
}
