/*
 * Builds a wizard that adds a service view to the model of the active web project editor. The
 * constructor sets the title and banner image, addPages numbers the single page from the first
 * free service view id, and performFinish turns that page's values into an AddServiceViewCommand
 * run on the editor's command stack. addPages must run before performFinish, because it is the
 * only place mainPage is assigned. isAvailableForProject decides, from project natures, whether
 * this wizard is offered.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddServiceViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;

/**
 * A wizard that allows to create a service view.
 * 
 */
public class NewServiceViewWizard extends AbstractNewViewWizard {

	private NewServiceViewWizardPage mainPage;

	/**
	 * Creates a new NewServiceViewWizard using the currently
	 * active editor if any.
	 */
	public NewServiceViewWizard() {
		// The active multi-editor is cast to WebProjectEditor, so this constructor expects that
		// editor type to be active.
		this((WebProjectEditor) MFUIPlugin.getActiveMultiEditor());
	}
	
	/**
	 * Creates a new NewServiceViewWizard.
	 */
	public NewServiceViewWizard(WebProjectEditor webProjectEditor) {
		super(webProjectEditor);
		setWindowTitle( "New Service View" );
		setDefaultPageImageDescriptor( WebMLImages.ADD_SERVICE_VIEW_WIZBAN.getDescriptor() );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		// The editor field comes from AbstractNewViewWizard, so the constructor must have received
		// a non-null editor.
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		String parentId = MFElementHelper.getParentId( webProject );
		// The index is passed to the page so that it can show a numbered default, taken from the
		// first id still free under the project's parent id.
		mainPage = new NewServiceViewWizardPage( "NewServiceViewWizardPage", //$NON-NLS-1$
				webProject.getRootElement().getIdProvider()
						.getFirstFreeId( parentId, IServiceView.class, null, false ).idIndex );
		addPage( mainPage );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// The model is looked up by its "WebModel" element name rather than through a typed
		// getter.
		IWebModel webModel = (IWebModel) webProject.selectSingleElement( "WebModel" ); //$NON-NLS-1$
		AddServiceViewCommand cmd = new AddServiceViewCommand( webModel, mainPage.getValues(), webProjectEditor );
		((CommandStack) webProjectEditor.getAdapter( CommandStack.class )).execute( cmd );
		// Always returns true, so the dialog closes once the command has been handed to the
		// command stack.
		return true;
	}
	
	public static boolean isAvailableForProject(IProject project) {
		// The result is true only when the project has none of the three natures; any one of them
		// makes it false.
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") && 
			!ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature") && 
			!ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return true;
		}
		return false;
	}
}
