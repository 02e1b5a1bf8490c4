/*
 * Editor page for documentation: it sets the form title and fills the body with a
 * DocMasterDetailsBlock. refresh rebuilds nothing itself; it marks the first part of the managed
 * form stale, when the form exists and that part is an AbstractFormPart, and leaves the refresh to
 * the forms framework.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;
import com.cyderex.mf.ui.editors.FormEditors;

import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

final class DocPage extends AbstractEditorPage
{
  public DocPage(AbstractPluginElementFormEditor<?> editor, boolean readOnly)
  {
    super(editor, "doc", "Documentation", readOnly);
  }
  
  @Override
  protected void createFormContent(IManagedForm managedForm)
  {
    super.createFormContent(managedForm);

    ScrolledForm form = managedForm.getForm();
    form.setText("Documentation");

    DocMasterDetailsBlock block = new DocMasterDetailsBlock(getEditor(), this);
    block.createContent(managedForm);
    FormEditors.setGridLayoutSashBorder(managedForm.getForm().getBody(),
        2);    
  }
  
  @Override
  public void refresh() {
    IManagedForm form = getManagedForm();
    // The managed form is null until the page's form content has been created.
    if (form != null) {
      IFormPart[] parts = getManagedForm().getParts();
      if (parts != null && parts.length > 0 && parts[0] instanceof AbstractFormPart) {
        ((AbstractFormPart) parts[0]).markStale();
      }
    }
  }
}
