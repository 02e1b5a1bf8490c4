/*
 * Editor page titled "Sub-Elements" that hosts the master/details block for the element's
 * sub-elements. Marker reveals are forwarded to that block, and refresh only marks the first form
 * part stale. Its relevant XPaths list only "/IsEnabled".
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

final class SubElementsPage extends AbstractEditorPage {
	
	/** The master detail block */
	private SubElementsMasterDetailsBlock masterBlock;

	public SubElementsPage(AbstractPluginElementFormEditor<?> editor, boolean readOnly) {
		super(editor, "subElements", "Sub-Elements", readOnly);
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
	    super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		form.setText("Sub-Elements");
		// The block is created only here, so reveal must not be called before the form content
		// exists.
		masterBlock = new SubElementsMasterDetailsBlock(this);
		masterBlock.createContent(managedForm);
		FormEditors.setGridLayoutSashBorder(managedForm.getForm().getBody(), 2);
	}
	
	@Override
	public void refresh() {
		IManagedForm form = getManagedForm();
		if (form != null) {
			// Only the first registered form part is marked stale; any other parts are left
			// untouched.
			IFormPart[] parts = getManagedForm().getParts();
			if (parts != null && parts.length > 0
					&& parts[0] instanceof AbstractFormPart) {
				((AbstractFormPart) parts[0]).markStale();
			}
		}
	}
	
	@Override
	protected String[] getRelevantXPaths() {
	    return new String[] { "/IsEnabled" };
	}

	@Override
	protected void reveal(Element element, IMarker marker) {
		masterBlock.selectAndReveal(element, marker);
	}
	
}
