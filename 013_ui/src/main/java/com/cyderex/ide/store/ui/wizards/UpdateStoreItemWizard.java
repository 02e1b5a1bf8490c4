/*
 * Updates an installed store version across a fixed set of projects. One page lists the projects
 * to be updated. Finish builds an update installation assembly for them and hands it to the shared
 * install routine. A preference decides whether sample projects are installed along with the
 * items.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.graphics.StoreImage;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class UpdateStoreItemWizard extends CommonWizard implements IWorkbenchWizard {

	private IVersion version;
	private Set<IProject> projects;

	/**
	 * @param projects
	 *            Projects to be updated
	 */
	public UpdateStoreItemWizard(IVersion version, Set<IProject> projects) {
		// version must be non-null, because its item's resource type is read for the title before
		// any field is set.
		super(new WizardConfiguration.Builder()
				.defaultPageImageDescriptor(StoreImage.STORE_WIZBAN.getDescriptor())
				.needsProgressMonitor(true).windowTitle(getTitle(version.getItem().getResourceType())).build());
		this.version = version;
		// Takes an immutable copy, so later changes to the caller's set do not change which
		// projects are updated.
		this.projects = ImmutableSet.copyOf(projects);
	}

	private static String getTitle(ResourceType resType) {
		return String.format("Update %s", Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		super.addPages();
		// The page gets the same immutable project set that performFinish later passes to the
		// assembly.
		addPage(new UpdatingProjectsWizardPage(version.getItem().getResourceType(), projects));
	}

	public boolean performFinish() {
		// When the key has no explicit value, getBoolean gives the store's default for it, which
		// is false unless a default was registered.
		boolean sampleInstallationEnabled = StoreUI.getDefault().getPreferenceStore().getBoolean("INSTALL_SAMPLE_PROJECTS_ALONG_WITH_ITEMS");
		StoreInstallationAssembly assembly = StoreInstallationAssembly.createForUpdate(version, projects, sampleInstallationEnabled);
		Collection<IProject> installedProjects = InstallWizards.install(assembly, this);
		// A null result means the update failed or was canceled. Returning false keeps the wizard
		// open. An empty one means every file was already up to date.
		if (installedProjects != null) {
			return true;
		}

		return false;
	}

}
