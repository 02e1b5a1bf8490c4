/*
 * Property section for BPM action definitions that adds three rows to the generic
 * module-definition grid: a transaction flag and default success and error port references. Their
 * attribute keys come from ActionDefinitionClipboardHandler. createInnerControls builds the items
 * and stores them in fields, and refreshInnerControls reloads them from the current selection.
 * refreshInnerControls must therefore run only after the controls exist, or the fields are still
 * null.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.operations.ActionDefinitionClipboardHandler;
import com.cyderex.ide.ui.properties.items.DefaultActionPortReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ActionDefinitionBPMPropertySection
   extends AbstractGenericModuleDefinitionPropertySection
{

   /**
    * Constructor.
    */
   public ActionDefinitionBPMPropertySection()
   {
      super (1);
   }

   /**
    * Set in createInnerControls and reused on every refresh afterwards.
    */
   private NewBooleanPropertyItem transactionItem;
   private DefaultActionPortReferencePropertyItem defaultSuccessPortDefinitionPropertyItem;
   private DefaultActionPortReferencePropertyItem defaultErrorPortDefinitionPropertyItem;

   /**
    * {@inheritDoc}
    * 
    * @see com.cyderex.ide.ui.properties.AbstractGenericModuleDefinitionPropertySection#createInnerControls(org.eclipse.swt.widgets.Composite,
    *      int)
    */
   @Override
   protected void createInnerControls (Composite grid, int externalEditorsCount)
   {
      // The label is the literal "Transaction" rather than one read from the handler; items reach
      // the grid in creation order, which fixes the row order.
      this.transactionItem = new NewBooleanPropertyItem (
         ActionDefinitionClipboardHandler.TRANSACTION.getAttributeName (),
         "Transaction",
         externalEditorsCount);
      this.transactionItem.createControls (grid, this);

      // Port-reference items take the handler's descriptor directly instead of separate
      // attribute-name and label arguments.
      this.defaultSuccessPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem (
         ActionDefinitionClipboardHandler.DEFAULT_SUCCESS_PORT_DEFINITION,
         externalEditorsCount);
      this.defaultSuccessPortDefinitionPropertyItem.createControls (grid, this);

      this.defaultErrorPortDefinitionPropertyItem = new DefaultActionPortReferencePropertyItem (
         ActionDefinitionClipboardHandler.DEFAULT_ERROR_PORT_DEFINITION,
         externalEditorsCount);
      this.defaultErrorPortDefinitionPropertyItem.createControls (grid, this);
   }

   /**
    * {@inheritDoc}
    * 
    * @see com.cyderex.ide.ui.properties.AbstractGenericModuleDefinitionPropertySection#refreshInnerControls(java.util.List,
    *      com.cyderex.commons.mf.IMFElement,
    *      com.cyderex.commons.mf.IMFElement,
    *      boolean,
    *      com.cyderex.commons.mf.IMFRootElement,
    *      org.eclipse.core.resources.IProject[])
    */
   @Override
   protected void refreshInnerControls (List<IMFElement> models,
                                        IMFElement model,
                                        IMFElement commonParent,
                                        boolean isEditableProject,
                                        IMFRootElement rootElement,
	                                  IProject[] referencedProjects)
   {
      // Each item is refreshed with the full selection, the primary model and their common parent;
      // null is passed as the extra data argument.
      this.transactionItem.refresh (models, model, commonParent, null);
      this.defaultSuccessPortDefinitionPropertyItem.refresh (models,
                                                             model,
                                                             commonParent,
                                                             null);
      this.defaultErrorPortDefinitionPropertyItem.refresh (models,
                                                           model,
                                                           commonParent,
                                                           null);

      if (!isEditableProject)
      {
         // In a non-editable project only the transaction flag is made non-editable here.
         this.transactionItem.setEditable (false);
         this.defaultSuccessPortDefinitionPropertyItem.setEditable (true);
         this.defaultErrorPortDefinitionPropertyItem.setEditable (true);
      }
   }

}
