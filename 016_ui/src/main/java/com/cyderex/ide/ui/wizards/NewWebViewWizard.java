/*
 * Builds a wizard that adds a web view to the model of the active web project editor. Its page
 * receives both the first free web view id index and the project's roles, so that a protected view
 * can be limited to chosen roles. On finish, the page's values go into an AddWebViewCommand run on
 * the editor's command stack. The wizard is offered only for projects with the web nature.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddWebViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;

/**
 * A wizard that allows to create a web view.
 * 
 */
public class NewWebViewWizard extends AbstractNewViewWizard {

	private NewWebViewWizardPage mainPage;

	/**
	 * Creates a new NewWebViewWizard using the currently
	 * active editor if any.
	 */
	public NewWebViewWizard() {
		// The active multi-editor is cast to WebProjectEditor, so this constructor expects that
		// editor type to be active.
		this((WebProjectEditor) MFUIPlugin.getActiveMultiEditor());
	}
	
	/**
	 * Creates a new NewWebViewWizard.
	 */
	public NewWebViewWizard(WebProjectEditor webProjectEditor) {
		super(webProjectEditor);
		setWindowTitle( "New Web View" );
		setDefaultPageImageDescriptor( WebMLImages.ADD_WEB_VIEW_WIZBAN.getDescriptor() );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		String parentId = MFElementHelper.getParentId( webProject );
		// The project's roles are handed to the page, which builds its roles selection part from
		// them.
		mainPage = new NewWebViewWizardPage( "NewWebViewWizardPage", //$NON-NLS-1$
				webProject.getIdProvider().getFirstFreeId( parentId, IWebView.class, null, false ).idIndex,
				webProject.getRoles() );
		addPage( mainPage );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// Unlike the service and site wizards, this one reaches the model through the typed
		// getter.
		IWebModel webModel = webProject.getWebModel();
		AddWebViewCommand cmd = new AddWebViewCommand(webModel, mainPage.getValues(), webProjectEditor);
		((CommandStack) webProjectEditor.getAdapter( CommandStack.class )).execute( cmd );
		return true;
	}
	
	public static boolean isAvailableForProject(IProject project) {
		// True exactly when the project has the "com.cyderex.ide.WebNature" nature.
		return ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature");
	}
}
