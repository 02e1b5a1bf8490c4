/*
 * Creates an enterprise project through the base sub-project wizard and adds a second page that
 * names a DomainModel project, which is created inside it afterwards. Enterprise parameters carry
 * the locale values. createOtherSubProjects builds the domain-model project with an
 * EnterpriseSubProjectCreator input whose parameters come from a DomainModelProjectWizard, and
 * reports its Model.wr file.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.MFException;
import com.cyderex.ide.ui.WebMLImages;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class EnterpriseProjectWizard extends AbstractEnterpriseSubProjectWizard {

	private WizardNewProjectCreationPage dataModelProjectCreationPage;

	public EnterpriseProjectWizard() {
		super("com.cyderex.ide.EnterpriseNature", "Enterprise Project", false, WebMLImages.ADD_ENTERPRISE_PROJECT_WIZBAN.getDescriptor());
	}

	@Override
	protected Map<String, Object> computeParams(final String projectId) {
		final Map<String, Object> params = Maps.newHashMap();
		params.put("locale", ProjectWizardHelper.getLocaleValues());
		return params;
	}

	@Override
	public void addPages() {
		super.addPages();
		dataModelProjectCreationPage = new WizardNewProjectCreationPage("DataModelProjectCreationPage") {
			
			// Besides the standard checks, rejects a name whose project handle equals the
			// enterprise project's handle; on success it clears any earlier error and message.
			@Override
			protected boolean validatePage() {
				boolean valid = super.validatePage();
				if (!valid) {
					return false;
				}
				if (EnterpriseProjectWizard.this.getNewProjectHandle().equals(getProjectHandle())) {
					setErrorMessage("This name has been already used for Enterprise Project");
					return false;
				}
				setErrorMessage(null);
				setMessage(null);
				return true;
			}
		};
		String title = "DomainModel Project";
		dataModelProjectCreationPage.setTitle(title);
		dataModelProjectCreationPage.setDescription("Create a "+title+" in the workspace.");
		addPage(dataModelProjectCreationPage);
	}

	@Override
	protected Collection<? extends IFile> createOtherSubProjects(IProject ownerEnterpriseProject) throws MFException, CoreException, IOException {
		final IProject dataModelProjectHandle = dataModelProjectCreationPage.getProjectHandle();
		// Stays null when the page uses the default location.
		URI location = null;
		if (!dataModelProjectCreationPage.useDefaults()) {
			location = dataModelProjectCreationPage.getLocationURI();
		}
		DomainModelProjectWizard domainModelProjectWizard = new DomainModelProjectWizard();
		EnterpriseSubProjectCreator.Input input = new EnterpriseSubProjectCreator.Input(
				ownerEnterpriseProject, 
				"com.cyderex.ide.DataModelNature",
				dataModelProjectHandle, location) {
			
			// Delegates to the domain-model wizard, which returns null, so the sub-project gets no
			// template parameters.
			protected Map<String, Object> computeParams(String projectId) {
				return domainModelProjectWizard.computeParams(projectId);
			}
			
		};
		// A null result from the creator yields an empty list, so no Model.wr file is reported.
		if(EnterpriseSubProjectCreator.execute(input, getContainer()) == null){
			return Collections.emptyList();
		}
		return Sets.newHashSet(dataModelProjectHandle.getFile("Model.wr"));
	}
}
