/*
 * Base class for form-editor pages: it titles the form, lets the subclass fill the body, then
 * replaces the body's GridLayout with a copy that has fixed margins.
 */
package com.cyderex.ide.store.ui.editors;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

abstract class AbstractEditorPage extends FormPage {
	private final String formTitle;

	public AbstractEditorPage(FormEditor editor, String tabTitle, String formTitle) {
		// The tab title serves as both the page id and the tab label.
		super(editor, tabTitle, tabTitle);
		this.formTitle = formTitle;
	}

	protected final String getFormTitle() {
		return formTitle;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		form.setText(formTitle);
		Composite body = managedForm.getForm().getBody();
		fillBody(body);
		// The cast requires the body to hold a GridLayout after fillBody runs; any other layout
		// throws ClassCastException.
		GridLayout l = (GridLayout) body.getLayout();
		// Margins are set on a copy, which is then installed, rather than on the layout object
		// taken from the body.
		l = GridLayoutFactory.copyLayout(l);
		l.marginLeft = 6;
		l.marginRight = 7;
		l.marginTop = 4;
		l.marginBottom = 8;
		body.setLayout(l);
	}

	protected abstract void fillBody(Composite body);

	protected abstract void performGlobalAction(String actionId);

}
