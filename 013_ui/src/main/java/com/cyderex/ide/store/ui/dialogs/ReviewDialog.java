/*
 * Shows a review text in a viewer and returns the edited text once OK is pressed. The constructor
 * trims the given text and turns null into empty. createReviewArea first builds the label disabled
 * and the viewer read-only. createContents then calls updateVote after the base class has built
 * both the area and the buttons, which switches everything to editable. getReview returns the
 * edited text after OK, or the trimmed starting text otherwise.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public final class ReviewDialog extends CommonDialog {

	private SourceViewer reviewViewer;
	private Label reviewLabel;
	/**
	 * Holds the trimmed input until OK replaces it with the viewer's untrimmed contents; for
	 * example "  good  " starts as "good".
	 */
	private String review;

	public ReviewDialog(Shell parentShell, String review) {
		super(parentShell, new DialogConfiguration.Builder().dialogTitle("Review").areaMessage("Review item").okCancelButtons().build());
		this.review = Strings.nullToEmpty(review).trim();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		// Must run after super.createContents, because it needs reviewLabel, reviewViewer and the
		// OK button, all created during that call.
		updateVote();
		return control;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite)super.createDialogArea(parent);
		Control reviewArea = createReviewArea(mainArea);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(reviewArea);
		return mainArea;
	}
	
	private Control createReviewArea(Composite mainArea){
		Composite reviewArea = new Composite(mainArea, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(reviewArea);
		reviewLabel = new Label(reviewArea, SWT.NONE);
		reviewLabel.setText("Write a review:");
		reviewLabel.setEnabled(false);
		GridDataFactory.swtDefaults().grab(true, false).applyTo(reviewLabel);
		Composite textArea = new Composite(reviewArea, SWT.NONE);
		GridDataFactory.fillDefaults().hint(Dialogs.charsToPixels(textArea, 80, 10)).grab(true, true).applyTo(textArea);
		GridLayoutFactory.fillDefaults().applyTo(textArea);
		reviewViewer = new SourceViewer(textArea, null, null, false, SWT.BORDER 
				| SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(reviewViewer.getControl());
		IDocument document = new Document(review);
		reviewViewer.setDocument(document);
		reviewViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		reviewViewer.configure(new TextSourceViewerConfiguration());
		reviewViewer.setEditable(false);
		return reviewArea;
	}

	/**
	 * Enables the label and the text widget, makes the viewer editable, and applies the list
	 * background and widget foreground colours. It then focuses the text and enables OK.
	 */
	private void updateVote() {
		reviewLabel.setEnabled(true);
		StyledText styledText = reviewViewer.getTextWidget();
		reviewViewer.setEditable(true);
		styledText.setEnabled(reviewViewer.isEditable());
		styledText.setBackground(SystemColor.LIST_BACKGROUND.get());
		styledText.setForeground(SystemColor.WIDGET_FOREGROUND.get());
		if (reviewViewer.isEditable()) {
			// Right after setEditable(true) this check passes, so keyboard focus goes to the
			// review text.
			styledText.forceFocus();
		}
		getButton(OK).setEnabled(true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if(buttonId == OK){
			// Replaces the initial text only on OK; after Cancel, getReview still returns the
			// trimmed constructor value.
			review = reviewViewer.getDocument().get();
		}
		super.buttonPressed(buttonId);
	}
	
	public String getReview() {
		return review;
	}

}
