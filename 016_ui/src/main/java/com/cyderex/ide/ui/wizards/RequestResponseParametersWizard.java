/*
 * A wizard with one page where the user enters a sample JSON text and marks whether it is a
 * response. Finishing copies both values into fields that the caller reads through the getters
 * after the dialog closes. Until then the getters return null and false.
 */
package com.cyderex.ide.ui.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class RequestResponseParametersWizard extends Wizard implements
		IWorkbenchWizard {
	private String jsonSampleResponse;
	private boolean isResponse;
	private SetJsonRequestResponseWizardPage setJsonResponsePage;

	public RequestResponseParametersWizard(String title) {
		super();
		setWindowTitle(title);
	}
	/**
	 * Does nothing; the workbench and the selection are ignored.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/**
	 * The page is created in addPages, so this method relies on addPages having run; it never
	 * refuses to finish.
	 */
	public boolean performFinish() {
		jsonSampleResponse = setJsonResponsePage.getJsonText();
		isResponse = setJsonResponsePage.isResponse();
		return true;
	}

	public void addPages() {
		setJsonResponsePage = new SetJsonRequestResponseWizardPage();
		addPage(setJsonResponsePage);
	}
	
	public String getJsonSampleResponse() {
		return jsonSampleResponse;
	}

	public boolean isResponse() {
		return isResponse;
	}
}
