/*
 * A form page with id "layout" that places a LayoutMasterDetailsBlock in its body. Outside code
 * talks to it through refresh(), which marks the form's first part stale, and reveal(), which
 * hands an element and marker to the block.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;
import com.cyderex.mf.ui.editors.FormEditors;

import org.dom4j.Element;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class LayoutPage extends AbstractEditorPage {
   /**
    * Null until createFormContent runs, so reveal() may only be called after the form content
    * exists.
    */
   LayoutMasterDetailsBlock masterBlock;

   public LayoutPage(AbstractPluginElementFormEditor<?> editor, boolean readOnly) {
      super(editor, "layout", "Layout", readOnly);
   }

   protected void createFormContent(IManagedForm managedForm) {
      super.createFormContent(managedForm);
      ScrolledForm form = managedForm.getForm();
      form.setText("Layout");
      this.masterBlock = new LayoutMasterDetailsBlock(this.getEditor(), this);
      this.masterBlock.createContent(managedForm);
      // Lays out the form body's two columns, which hold the master and the details side of the
      // sash.
      FormEditors.setGridLayoutSashBorder(managedForm.getForm().getBody(), 2);
   }

   /**
    * Only marks the first part stale rather than refreshing now, so the managed form performs the
    * refresh itself.
    */
   public void refresh() {
      IManagedForm form = this.getManagedForm();
      // Before form content is created there is no managed form, and the call does nothing.
      if (form != null) {
         IFormPart[] parts = this.getManagedForm().getParts();
         if (parts != null && parts.length > 0 && parts[0] instanceof AbstractFormPart) {
            ((AbstractFormPart)parts[0]).markStale();
         }
      }

   }

   /**
    * Lists the six script tags that the hierarchy tree can show, as root-relative paths.
    */
   protected String[] getRelevantXPaths() {
      return new String[]{"/LayoutAttributes", "/LayoutAttributeItem", "/LayoutFields", "/LayoutEvents", "/I18NLabels", "/SubmitLinkIds"};
   }

   protected void reveal(Element element, IMarker marker) {
      this.masterBlock.selectAndReveal(element, marker);
   }
}
