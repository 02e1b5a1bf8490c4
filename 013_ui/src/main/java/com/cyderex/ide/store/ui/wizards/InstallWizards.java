/*
 * Runs the install sequence shared by store wizards. It loads the item's binaries under the
 * wizard's progress display and warns about existing resources that differ only in letter case.
 * Unless the store is in silent mode, it then asks before replacing existing public target files.
 * Finally it runs the install and collects the projects that own the target files, and any failed
 * operation or dialog not closed with OK stops the sequence.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.ColorProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceColor;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.ide.store.core.PreInstallationData;
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.dialogs.WorkspaceOverrideDialog;
import com.cyderex.ide.store.ui.operations.StoreOperations;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.model.WorkbenchLabelProvider;

final class InstallWizards {

	private InstallWizards() {
	}

	/**
	 * Loads the item's binaries, asks for confirmation, installs, then returns the distinct
	 * projects owning the target files. Returns null on failure or on cancel, and an empty set when
	 * there are no target files.
	 */
	static Collection<IProject> install(StoreInstallationAssembly assembly,
			Wizard wizard) {

		IOperationWithProgress<PreInstallationData> op = StoreOperations
				.newLoadBinariesOperation(assembly);
		OperationResult<PreInstallationData> result = OperationRunner
				.runWithContext(op, wizard.getContainer());
		if (result.isOk()) {
			// Case-variant resources dialog
			Set<? extends IResource> caseVariantResources = Workspaces.getExistingResources(
					result.get().getCaseVariantResources(), true);
			// In this dialog, entries from the case-variant set are painted in the error text
			// color.
			if (!caseVariantResources.isEmpty()) {
				WorkspaceOverrideDialog overrideDialog = new WorkspaceOverrideDialog(
						wizard.getShell(),
						"The following resources already exist on the filesystem with different character cases. Continuing with the installation may lead to corruption of hard-coded paths.",
						new BoldWorkbenchLabelProvider(result.get().getCaseVariantResources()),
						caseVariantResources);
				if (overrideDialog.open() != WorkspaceOverrideDialog.OK) {
					return null;
				}
			}
			// Override resources dialog
			Set<? extends IResource> resourcesToOverride = Workspaces.getExistingResources(
					StoreInstallationAssembly.getPublicTargetFiles(result.get().getTargetFiles()), true);
			// Only public target files are checked, and silent mode skips this confirmation
			// entirely.
			if (!resourcesToOverride.isEmpty()
					&& !StoreUI.getDefault().isSilentMode()) {
				WorkspaceOverrideDialog overrideDialog = new WorkspaceOverrideDialog(
						wizard.getShell(),
						"The following files will be replaced:",
						null,
						resourcesToOverride);
				if (overrideDialog.open() != WorkspaceOverrideDialog.OK) {
					return null;
				}
			}
		} else {
			return null;
		}

		// Runs only after both dialogs were accepted or skipped.
		IOperationWithProgress<Void> installOp = StoreOperations
				.newInstallStoreItemOperation(assembly);
		boolean installationResult = OperationRunner.runWithContext(
				installOp, wizard.getContainer()).isOk();
		if (!installationResult) {
			return null;
		}
		// A set removes duplicates, so three target files spread over two projects give two
		// entries.
		Set<IProject> installedProjects = Sets.newHashSet();
		try {
			// Reads the target files from the load operation's result, not from the install
			// operation.
			for (IFile targetFile : op.get().getTargetFiles()) {
				final IProject prj = targetFile.getProject();
				installedProjects.add(prj);
			}
		} catch (Throwable e) {
			Logs.logError(e, StoreUI.getDefault().getBundle());
			return null;
		}
		return ImmutableSet.copyOf(installedProjects);
	}

	/**
	 * Paints elements contained in the given set in the error text color; all other elements keep
	 * the workbench foreground.
	 */
	private static final class BoldWorkbenchLabelProvider extends
			WorkbenchLabelProvider {

		private Set<? extends IResource> resources;
		private Color red;

		BoldWorkbenchLabelProvider(Set<? extends IResource> resources) {
			this.resources = resources;
			// The color is looked up once, when the provider is built.
			red = ColorProvider.fromJFace(JFaceColor.ERROR_TEXT).get();
		}

		@Override
		public Color getForeground(Object element) {
			if (resources.contains(element)) {
				return red;	
			} else {
				return super.getForeground(element);
			}
		}

	}
	
}
