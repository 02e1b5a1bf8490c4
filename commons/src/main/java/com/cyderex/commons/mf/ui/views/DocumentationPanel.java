package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A tab of the documentation view: the text (e.g. a comment) of the selected element, written
 * with {@link #getCommand(IMFElement, String)} when it loses the focus.
 */
public abstract class DocumentationPanel {

	private final String title;

	private final Image image;

	private final String toolTip;

	private final DocumentationView documentationView;

	private Text text;

	private IMFElement model;

	private String commentXPath;

	protected DocumentationPanel(String title, Image image, String toolTip, DocumentationView documentationView) {
		this.title = title;
		this.image = image;
		this.toolTip = toolTip;
		this.documentationView = documentationView;
	}

	public String getTitle() {
		return title;
	}

	public Image getImage() {
		return image;
	}

	public String getToolTip() {
		return toolTip;
	}

	public DocumentationView getDocumentationView() {
		return documentationView;
	}

	/** The element documented for the selected one (null: none). */
	protected IMFElement computeModel(IMFElement selected) {
		return selected;
	}

	protected boolean isEnabledFor(IMFElement model) {
		return model != null;
	}

	/** The path of the text, relative to the element. */
	protected abstract String computeCommentXPath(IMFRootElement rootElement);

	/** The command writing text; null when nothing changes. */
	protected abstract Command getCommand(IMFElement model, String text);

	protected final String getCommentXPath() {
		return commentXPath;
	}

	/** Whether an emptied text keeps its (empty) node. */
	protected boolean leaveEmptyNode(IMFElement model) {
		return false;
	}

	protected String getTextValue(IMFElement model) {
		return model == null || commentXPath == null ? "" : model.valueOf(commentXPath);
	}

	public Composite createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new org.eclipse.swt.layout.FillLayout());
		text = new Text(c, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.addListener(SWT.FocusOut, e -> commit());
		return c;
	}

	/** Writes the typed text to the shown element (nothing when it is unchanged). */
	void commit() {
		if (model == null || text == null || text.isDisposed() || !text.getEditable()) {
			return;
		}
		Command cmd = getCommand(model, text.getText());
		if (cmd != null && cmd.canExecute()) {
			MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(model);
			if (domain != null) {
				domain.getCommandStack().execute(cmd);
			} else {
				cmd.execute();
			}
		}
	}

	/** Shows the documentation of the selected element. */
	public void setInput(IMFElement selected) {
		model = computeModel(selected);
		commentXPath = model != null ? computeCommentXPath(model.getRootElement()) : null;
		if (text != null && !text.isDisposed()) {
			text.setText(getTextValue(model));
			text.setEditable(model != null && isEnabledFor(model));
		}
	}
}
