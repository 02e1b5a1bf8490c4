/*
 * Builds a wizard that adds a site view to the model of the active web project editor. The steps
 * match the service view wizard: the title and banner are set first, the single page is numbered
 * from the first free site view id, and finishing runs an AddSiteViewCommand with that page's
 * values on the editor's command stack. mainPage exists only after addPages has run, so
 * performFinish depends on that order. isAvailableForProject checks project natures to decide
 * whether the wizard is offered.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddSiteViewCommand;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;

/**
 * A wizard that allows to create a site view.
 * 
 */
public class NewSiteViewWizard extends AbstractNewViewWizard {

	private NewSiteViewWizardPage mainPage;

	/**
	 * Creates a new NewSiteViewWizard using the currently
	 * active editor if any.
	 */
	public NewSiteViewWizard() {
		// The active multi-editor is cast to WebProjectEditor, so this constructor expects that
		// editor type to be active.
		this((WebProjectEditor) MFUIPlugin.getActiveMultiEditor());
	}
	
	/**
	 * Creates a new NewSiteViewWizard.
	 */
	public NewSiteViewWizard(WebProjectEditor webProjectEditor) {
		super(webProjectEditor);
		setWindowTitle( "New Site View" );
		setDefaultPageImageDescriptor( WebMLImages.ADD_SITE_VIEW_WIZBAN.getDescriptor() );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		String parentId = MFElementHelper.getParentId( webProject );
		// The free id here comes from the project's own id provider, searched under the project's
		// parent id for ISiteView.
		mainPage = new NewSiteViewWizardPage( "NewSiteViewWizardPage", //$NON-NLS-1$
										webProject.getIdProvider().getFirstFreeId( parentId, ISiteView.class, null, false ).idIndex );
		addPage( mainPage );
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		IWebProject webProject = (IWebProject) webProjectEditor.getInputModel();
		// The model is found by its "WebModel" element name, and its page values become the
		// command's input.
		IWebModel webModel = (IWebModel) webProject.selectSingleElement( "WebModel" ); //$NON-NLS-1$
		AddSiteViewCommand cmd = new AddSiteViewCommand(webModel, mainPage.getValues(), webProjectEditor);
		((CommandStack) webProjectEditor.getAdapter( CommandStack.class )).execute( cmd );
		// Always returns true, which closes the wizard once the command has been executed.
		return true;
	}
	
	public static boolean isAvailableForProject(IProject project) {
		// True only when the project has none of the four natures; a project with any one of them
		// gets false.
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") && 
			!ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature") && 
			!ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature") && 
			!ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return true;
		}
		return false;
	}
}
