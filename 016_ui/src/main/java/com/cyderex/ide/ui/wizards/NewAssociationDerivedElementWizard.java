/*
 * Creates an association-derived element through a single condition page. addPages asks the page
 * for the current element, builds a query prefix from the target domain class of that association
 * role, and gives it to the page before the first result is computed. Finishing is left entirely
 * to the page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

public class NewAssociationDerivedElementWizard extends AbstractSelectionWizard {
   private ConditionDerivedElementWizardPage lastPage;
   
   public NewAssociationDerivedElementWizard() {
      setWindowTitle("New Association");
   }
   
   @Override
   public void addPages() {
      this.lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this);
      // The cast expects the page's element to be an association role; a null role leaves the
      // prefix empty.
      IAssociationRole role = (IAssociationRole) this.lastPage.getWebMLElement();
      IDomainClass tgEnt = role != null ? 
            role.getTargetDomainClass() : 
            null;
      String preQuery = ""; 
      if (tgEnt != null) {
         // For a target class with id "e1", the prefix is RESERVED_ALIAS[2] + " TO e1(as " +
         // RESERVED_ALIAS[1] + ")".
         preQuery = new StringBuilder()
            .append(DerivationTreeManager.RESERVED_ALIAS[2])
            .append(" TO ")
            .append(tgEnt.valueOf("@id"))
            .append("(as ")
            .append(DerivationTreeManager.RESERVED_ALIAS[1])
            .append(")")
            .toString();
      }
      this.lastPage.setPreQuery(preQuery);
      // Runs after setPreQuery so the first computed result already includes the prefix.
      this.lastPage.recomputeCurrentResult();
      addPage(this.lastPage);
   }

   @Override
   public boolean performFinish() {
      return this.lastPage.performFinish();
   }
}
