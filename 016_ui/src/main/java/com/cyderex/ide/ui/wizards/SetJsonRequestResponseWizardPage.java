/*
 * A wizard page that collects a sample JSON document and whether it stands for a request or a
 * response. A label and two radio buttons share the first row of a three-column grid, and a
 * multi-line text area spans the full width below them. The page is marked complete as soon as it
 * is built, with no check of the JSON. getJsonText and isResponse read the widgets directly, so
 * they work only after createControl.
 */
package com.cyderex.ide.ui.wizards;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetJsonRequestResponseWizardPage extends WizardPage {
	private Text jsonSampleDocument;
	private Button requestButton;
	private Button responseButton;
	private Composite container;
	private Label requestResponseLabel;

	public SetJsonRequestResponseWizardPage() {
		super("Request Response Parameters Wizard");
		setTitle("Enter the JSON sample request/response.");
		setDescription("Enter a valid JSON document in order to build the structure of the request/response parameters.");
		setControl(jsonSampleDocument);
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// GridLayout reads numColumns when it lays out the composite, so setting it after
		// setLayout still takes effect.
		layout.numColumns = 3;
		
		requestResponseLabel = new Label(container, SWT.NONE);
		requestResponseLabel.setText("Specify the nature of the JSON document: ");
		
		requestButton = new Button(container, SWT.RADIO);
		requestButton.setText("Request");
		responseButton = new Button(container, SWT.RADIO);
		responseButton.setText("Response");
		
		jsonSampleDocument = new Text(container, SWT.MULTI | SWT.BORDER
				| SWT.WRAP | SWT.V_SCROLL);
		jsonSampleDocument.setFont(JFaceResources.getTextFont());
		jsonSampleDocument.setText("");
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		// A span of three makes the text area take a full row below the label and both radio
		// buttons.
		gd.horizontalSpan = 3;
		
		jsonSampleDocument.setLayoutData(gd);
		
		setControl(container);
		// Complete immediately: empty or malformed JSON is not rejected on this page.
		setPageComplete(true);
	}
	
	public String getJsonText() {
		return jsonSampleDocument.getText();
	}
	
	/**
	 * Neither radio button starts selected, so this returns false until Response is chosen, and an
	 * untouched choice therefore reads as a request.
	 */
	public boolean isResponse() {
		return responseButton.getSelection();
	}
}
