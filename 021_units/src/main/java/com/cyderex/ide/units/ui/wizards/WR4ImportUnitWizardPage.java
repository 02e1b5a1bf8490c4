/*
 * Wizard page for choosing a 4.x component folder and a target project. validate runs on every
 * edit of the folder text and every change of the project selection, and it sets both the error
 * message and whether the page is complete. importUnit remembers the folder in the dialog
 * settings, which createControl restores on the next run. It then runs the import as a workspace
 * operation on the wizard container and, on success, opens the imported Unit.xml.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Page of the 4.x import: the folder of a 4.x unit (holding base/descriptor.xml) and the legacy
 * components project that receives it under Units/&lt;tag-name&gt;.
 */
public class WR4ImportUnitWizardPage extends WizardPage {

	/**
	 * This is the key under which the last chosen folder is kept in the dialog settings.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";

	/**
	 * This is the selection the wizard opened with; only a single resource in it preselects a
	 * project.
	 */
	private final IStructuredSelection initialSelection;

	private DirectoryFieldEditor dirEditor;

	private TableViewer projectsViewer;

	public WR4ImportUnitWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		this.initialSelection = selection;
		setTitle("Import CydeRex 4.x Component");
		setDescription("Select the folder of a 4.x component and the target components project.");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, false));
		Composite dirComposite = new Composite(topLevel, SWT.NONE);
		dirComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dirEditor = new DirectoryFieldEditor("dir", "Component Folder:", dirComposite);
		dirEditor.getTextControl(dirComposite).addModifyListener(e -> validate());
		new Label(topLevel, SWT.LEFT).setText("Target Project:");
		projectsViewer = new TableViewer(topLevel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		projectsViewer.getTable().setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Only workspace projects with the units nature are offered as targets.
		projectsViewer.setInput(Lists.newArrayList(Workspaces.getProjects(WorkspacePredicates
				.hasNature("com.cyderex.ide.units.wrunitsnature"))));
		if (initialSelection != null && initialSelection.size() == 1
				&& initialSelection.getFirstElement() instanceof IResource) {
			// Passing true to setSelection also reveals the preselected project in the table.
			projectsViewer.setSelection(new StructuredSelection(((IResource) initialSelection.getFirstElement())
					.getProject()), true);
		}
		projectsViewer.addSelectionChangedListener(e -> validate());
		if (getDialogSettings() != null && getDialogSettings().get(SOURCE_DIR_ID) != null) {
			dirEditor.setStringValue(getDialogSettings().get(SOURCE_DIR_ID));
		}
		setControl(topLevel);
		// Running validate here leaves the page incomplete until both the folder and the project
		// are valid. Clearing the message afterwards keeps a freshly opened page from showing an
		// error before any input.
		validate();
		setErrorMessage(null);
	}

	private File getSourceDir() {
		return new File(dirEditor.getStringValue());
	}

	private IProject getTargetProject() {
		return (IProject) projectsViewer.getStructuredSelection().getFirstElement();
	}

	private void validate() {
		String error = null;
		// The folder is accepted only when base/descriptor.xml exists as a file inside it. The
		// folder is checked before the project, so at most one message shows at a time.
		if (!new File(getSourceDir(), "base" + File.separator + "descriptor.xml").isFile()) {
			error = "The folder must contain base/descriptor.xml.";
		} else if (getTargetProject() == null) {
			error = "Select the target project.";
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	/** Runs the import; false keeps the wizard open. */
	public boolean importUnit() {
		final File sourceDir = getSourceDir();
		final IProject project = getTargetProject();
		if (getDialogSettings() != null) {
			getDialogSettings().put(SOURCE_DIR_ID, sourceDir.getPath());
		}
		// The operation is an anonymous class and cannot assign a local variable, so it hands the
		// unit name back through this one-element array.
		final String[] unitName = new String[1];
		try {
			// The operation is forked and cannot be cancelled. WorkspaceModifyOperation wraps a
			// CoreException from the helper calls in an InvocationTargetException, so every
			// failure reaches the same catch below.
			getContainer().run(true, false, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException {
					try {
						// The unit name must be read first, because the folder hierarchy and the
						// configuration are both placed under it. Any failure here is wrapped so
						// that it is reported like the others.
						unitName[0] = WR4ImportUnitHelper.getUnitName(sourceDir);
					} catch (Exception e) {
						throw new InvocationTargetException(e);
					}
					WR4ImportUnitHelper.createUnitFolderHierarchy(unitName[0], project);
					WR4ImportUnitHelper.importUnitConfiguration(sourceDir, unitName[0], project);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			Logs.logError(cause, UnitsPlugin.getDefault().getBundle());
			// A CoreException's own status is shown as it is. Any other cause gets a new error
			// status; String.valueOf turns a null message into the text "null".
			ErrorDialog.openError(getShell(), "Import Component", "The component could not be imported.",
					cause instanceof CoreException ? ((CoreException) cause).getStatus()
							: new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
									"com.cyderex.ide.units", String.valueOf(cause.getMessage()), cause));
			return false;
		} catch (InterruptedException e) {
			// Returning false here keeps the wizard open, just as a failed import does.
			return false;
		}
		// This is reached only after the operation has completed, so unitName[0] holds the name
		// that getUnitName read.
		WR4ImportUnitHelper.openFile(project.getFile("Units/" + unitName[0] + "/Unit.xml"), getShell().getDisplay());
		return true;
	}
}
