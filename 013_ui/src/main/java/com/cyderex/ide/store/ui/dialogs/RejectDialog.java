/*
 * Asks for a rejection reason in a plain multi-line text viewer and exposes it after OK. The OK
 * button is created disabled and is enabled only while the document holds non-blank text, so OK
 * cannot submit an empty or whitespace-only reason. The reason is copied out when OK is pressed,
 * so getRejectionReason returns null after Cancel or before any OK.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public final class RejectDialog extends CommonDialog {

	/**
	 * Created in createRejectArea; buttonPressed reads its document.
	 */
	private SourceViewer rejectReasonViewer;

	/**
	 * Stays null unless OK was pressed; it holds the text exactly as typed, without trimming.
	 */
	private String rejectionReason;

	public RejectDialog(Shell parentShell, String name) {
		super(parentShell, new DialogConfiguration.Builder()
				.dialogTitle("Reject " + name).okCancelButtons().build());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite)super.createDialogArea(parent);
		Control rejectArea = createRejectArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(rejectArea);
		return mainArea;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if(id == OK){
			// OK starts disabled because the new document is empty; the document listener turns it
			// on later.
			button.setEnabled(false);
		}
		return button;
	}
	
	private Control createRejectArea(Composite mainArea) {
		Composite rejectArea = new Composite(mainArea, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(rejectArea);
		Composite textArea = new Composite(rejectArea, SWT.NONE);
		// The hint sizes the area to 80 columns by 10 rows of its font.
		GridDataFactory.fillDefaults().hint(Dialogs.charsToPixels(textArea, 80, 10)).grab(true, true).applyTo(textArea);
		GridLayoutFactory.fillDefaults().applyTo(textArea);
		rejectReasonViewer = new SourceViewer(textArea, null, null, false,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final IDocument document = new Document();
		rejectReasonViewer.setDocument(document);
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent event) {
				// Re-evaluated on every change, so deleting the text back to blank disables OK
				// again.
				getButton(OK).setEnabled(!Strings2.isBlank(document.get()));
			}
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
		});
		GridDataFactory.fillDefaults().grab(true, true).applyTo(rejectReasonViewer.getControl());
		rejectReasonViewer.getTextWidget().setFont(
				JFaceResources.getTextFont());
		rejectReasonViewer.configure(new TextSourceViewerConfiguration());

		return rejectArea;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == OK) {
			// The text is copied before the base handling runs, while the viewer still exists.
			rejectionReason = rejectReasonViewer.getDocument().get();
		}
		super.buttonPressed(buttonId);
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

}
