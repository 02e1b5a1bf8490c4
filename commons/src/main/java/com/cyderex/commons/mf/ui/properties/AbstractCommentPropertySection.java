/*
 * A property section with one multi-line text that edits the comment of the single selected
 * element. refresh recomputes the comment path from the root element and loads the text inside a
 * non-user change, so the helper does not commit it back. The helper's textChanged calls commit,
 * which writes through an UpdateTextPropertyCommand only when the text differs from the stored
 * value. refresh must follow createControls, since it uses the text and listener made there.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the comment of the selected element: the text of its child at
 * {@link #computeCommentXPath(IMFRootElement)}, written when the text loses the focus.
 */
public abstract class AbstractCommentPropertySection extends MFPropertySection {

	private Text text;

	private TextChangeHelper listener;

	/**
	 * Null until the first refresh; until then commit does nothing.
	 */
	private String commentXPath;

	/** The path of the comment child, relative to the element. */
	protected abstract String computeCommentXPath(IMFRootElement rootElement);

	/** The kind of the comment element. */
	protected abstract Class<? extends IMFElement> getPublicType();

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite composite = getWidgetHelper().createMainGridComposite(parent, true);
		text = getWidgetFactory().createText(composite, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// With shouldUseExtraSpace returning true, the text fills the section, and 100 pixels is
		// its preferred height.
		data.heightHint = 100;
		text.setLayoutData(data);
		listener = new TextChangeHelper() {
			@Override
			public void textChanged(Control control) {
				commit();
			}
		};
		listener.startListeningTo(text);
	}

	private void commit() {
		IMFElement model = getSingleModel();
		// With no single model or no path yet, nothing is written.
		if (model == null || commentXPath == null) {
			return;
		}
		String newText = text.getText();
		// An unchanged text issues no command, so no empty undo step is recorded.
		if (newText.equals(model.valueOf(commentXPath))) {
			return;
		}
		valueChanged("", new UpdateTextPropertyCommand(model, newText, commentXPath, getPublicType(), false),
				"Change Comment");
	}

	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		commentXPath = computeCommentXPath(rootElement);
		// Bracketing setText as a non-user change keeps the loaded value from being committed; the
		// finally block ends that mode even if valueOf throws.
		listener.startNonUserChange();
		try {
			text.setText(model == null ? "" : model.valueOf(commentXPath));
		} finally {
			listener.finishNonUserChange();
		}
		// Editing is allowed only with a single model in an editable project.
		text.setEditable(model != null && isEditableProject);
	}
}
