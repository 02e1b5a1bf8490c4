/*
 * Shows a byte source, supplied by subclasses, as UTF-8 text in a read-only styled text that fills
 * the form body. The text is filled when the form content is created and again each time the page
 * becomes active. Changes made elsewhere therefore appear whenever the page is shown again.
 */
package com.cyderex.commons.eclipse.ui.forms.editor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

import com.google.common.io.ByteSource;

/**
 * A read-only page showing the text (UTF-8) of {@link #asByteSource()}, read again each time the
 * page is shown.
 */
public abstract class SourceFormPage extends FormPage {

	/**
	 * Null until createFormContent runs. refresh returns early until then, and also once the
	 * widget is disposed.
	 */
	private StyledText text;

	public SourceFormPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	protected abstract ByteSource asByteSource();

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		Composite body = managedForm.getForm().getBody();
		GridLayoutFactory.fillDefaults().applyTo(body);
		text = new StyledText(body, SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		text.setFont(JFaceResources.getTextFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(text);
		refresh();
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			refresh();
		}
	}

	/** Shows the source again. */
	public void refresh() {
		if (text == null || text.isDisposed()) {
			return;
		}
		String source;
		try {
			source = asByteSource().asCharSource(StandardCharsets.UTF_8).read();
		} catch (IOException e) {
			// A read failure is shown in place of the source instead of being thrown, so the page
			// still opens.
			source = "The source cannot be shown: " + e.getMessage();
		}
		text.setText(source);
	}
}
