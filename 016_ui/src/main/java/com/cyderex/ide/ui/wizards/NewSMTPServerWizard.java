/*
 * Runs a one-page wizard that adds an SMTP server to a web project. addPages derives the page's
 * default name number from the first free id under the service data providers. performFinish turns
 * the page's values into an AddSMTPServerCommand, runs it on the project's command stack, and
 * records the new element's id for getCreatedNewId.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSMTPServerCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This wizard lets you create a SMTPServer object for this project
 */
public class NewSMTPServerWizard extends Wizard {
	
	@Override
	public void addPages() {
		// Cleared so the wizard does not report an id from an earlier run.
		this.createdNewId = null;
		super.addPages();
		// The free id index becomes the page's index, which ends the default server name.
		String parentId = MFElementHelper.getParentId(webProject.getServiceDataProviders());
		mainPage = new NewSMTPServerWizardPage("NewSMTPServerWizardPage", //$NON-NLS-1$
				webProject.getRootElement().getIdProvider().getFirstFreeId(
						parentId, ISMTPServer.class, null, false).idIndex);
		addPage(mainPage);
	}
	
	/**
	 * Constructor.
	 *
	 * @param part the editor part
	 * @param webProject
	 */
	public NewSMTPServerWizard(IWorkbenchPart part, IWebProject webProject, boolean selectWhenExecution) {
		this.part = part;
		this.selectWhenExecution = selectWhenExecution;
		// With no project given, it is taken from the part's multi-editor adapter, which must be a
		// WebProjectEditor.
		if (webProject == null) {
			this.webProject = (IWebProject) ((WebProjectEditor) part.getAdapter(MFMultiEditor.class)).getInputModel();
		} else {
			this.webProject = webProject;
		}
		setWindowTitle("New SMTP Server");
		setDefaultPageImageDescriptor(WebMLImages.ADD_SMTP_SERVER_WIZBAN.getDescriptor());
	}

	private NewSMTPServerWizardPage mainPage;
	private IWebProject webProject;
	private IWorkbenchPart part;
	private String createdNewId;
	private final boolean selectWhenExecution;
	
	@Override
	public boolean performFinish() {
		this.createdNewId = null;
		AddSMTPServerCommand cmd = new AddSMTPServerCommand(
				webProject.getServiceDataProviders(), mainPage.getValues(), selectWhenExecution);
		cmd.setEditor(part.getAdapter(MFGraphEditor.class));
		// The command runs through the edit domain's command stack rather than being executed
		// directly, so the change is recorded on that stack.
		MFUIPlugin.getDefault().getEditDomain(webProject).getCommandStack().execute(cmd);
		this.createdNewId = cmd.getNewElemId();
		return true;
	}
	
	/**
	 * @return the id of the newly created element, the null value if no element was created.
	 */
	public String getCreatedNewId() {
		return createdNewId;
	}
}
