/*
 * Hosts the logic master and details block as an editor page. createFormContent builds the block
 * into the managed form. refresh marks the first managed part stale instead of rebuilding anything
 * at once, and reveal sends markers on to the block.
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

public class LogicPage extends AbstractEditorPage {

	private LogicMasterDetailsBlock masterBlock;

	public LogicPage(AbstractPluginElementFormEditor<?> editor, boolean readOnly) {
		super(editor, "logic", "Logic", readOnly);
	}

	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		form.setText("Logic"); //$NON-NLS-1$
		// The block is created here, so reveal only works after the form content exists.
		masterBlock = new LogicMasterDetailsBlock(getEditor(), this);
		masterBlock.createContent(managedForm);
		FormEditors.setGridLayoutSashBorder(managedForm.getForm().getBody(), 2);
	}

	/**
	 * Does nothing before the form exists; marking the part stale leaves the managed form to
	 * refresh it later.
	 */
	public void refresh() {
		IManagedForm form = getManagedForm();
		if (form != null) {
			IFormPart[] parts = getManagedForm().getParts();
			if (parts != null && parts.length > 0
					&& parts[0] instanceof AbstractFormPart)
				((AbstractFormPart) parts[0]).markStale();
		}
	}

	/**
	 * Lists the four script element names that the hierarchy's add actions can create.
	 */
	protected String[] getRelevantXPaths() {
		return new String[] { "/IsContextFreeComponent",
				"/IsHistoryComponent", "/IsMultiConditionComponent", "/AutoExpand" };
	}

	protected void reveal(Element element, IMarker marker) {
		masterBlock.selectAndReveal(element, marker);
	}
}
