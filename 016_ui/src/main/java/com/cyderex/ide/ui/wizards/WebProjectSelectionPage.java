/*
 * Shows the workspace projects that carry the com.cyderex.ide.wrprojectnature nature in a sorted
 * single-selection table and tracks which one the user picks. createControl fills the table once
 * from getWebProjects, and each selection change then runs updateSelectedProject, which rewrites
 * the project field and drives page completion. A project passed to the constructor is preselected
 * through the viewer, so the same listener path sets project before the page is first shown.
 * Double-clicking a row moves to the next page only when canFlipToNextPage allows it.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page that lists workspace projects carrying the "com.cyderex.ide.wrprojectnature" nature
 * and records the one the user picks; getProject() is null until a row is selected.
 */
public class WebProjectSelectionPage extends WizardPage {

	private TableViewer projectsViewer;

	/**
	 * Rewritten on every selection change; null while nothing is selected.
	 */
	private IProject project;

	/**
	 * Project to preselect when the control is built; may be null. If it is not among the listed
	 * projects the viewer selects nothing, so project stays null.
	 */
	private final IProject currentProjectFile;

	public WebProjectSelectionPage(String pageName, IProject currentProjectFile) {
		super(pageName);
		this.setDescription("Choose the project to export");
		this.setPageComplete(false);
		this.currentProjectFile = currentProjectFile;
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, true));
		topLevel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING));
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the project to export:");

		Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		this.projectsViewer = new TableViewer(table);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = convertWidthInCharsToPixels(40);
		table.setLayoutData(data);
		this.projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		this.projectsViewer.setContentProvider(new ArrayContentProvider());
		// Sorts rows by their workbench label, case-insensitively, so "alpha" is listed before
		// "Beta".
		this.projectsViewer.setComparator(new ViewerComparator(
				String.CASE_INSENSITIVE_ORDER));

		this.projectsViewer.setInput(getWebProjects());

		this.projectsViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {

					public void selectionChanged(SelectionChangedEvent event) {
						// Completion follows the selection: clearing the selection leaves project
						// null and makes the page incomplete.
						setPageComplete(updateSelectedProject());
					}

				});
		this.projectsViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// canFlipToNextPage needs the page to be complete and a next page to exist, so a
				// double-click on a page with no successor does nothing.
				if (canFlipToNextPage()) {
					getContainer().showPage(getNextPage());
				}
			}
		});

		if (currentProjectFile != null) {
			// setSelection notifies the selection listener added above, which sets project; that
			// is why the listener is registered before this call.
			this.projectsViewer.setSelection(new StructuredSelection(
					currentProjectFile));
		}

		// Runs after the preselection, so the page starts complete only when a project is
		// preselected.
		setPageComplete(project != null);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.ui." + getClass().getSimpleName());
	}

	private List<IProject> getWebProjects() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		List<IProject> webProjects = new ArrayList<IProject>(projects.length);
		// Keeps workspace order; the viewer comparator does the sorting.
		for (IProject iProject : projects) {
			if (ProjectNatures.hasNature(iProject,
					"com.cyderex.ide.wrprojectnature")) {
				webProjects.add(iProject);
			}

		}
		return webProjects;
	}

	/**
	 * Resets project first, so an empty or non-structured selection leaves it null. The table is
	 * SWT.SINGLE, so the first element is the only one. Returns whether a project is now selected.
	 */
	private boolean updateSelectedProject() {
		project = null;
		if (this.projectsViewer.getSelection() instanceof IStructuredSelection) {
			List<?> selectedProjects = ((IStructuredSelection) this.projectsViewer
					.getSelection()).toList();
			if (!selectedProjects.isEmpty()) {
				project = (IProject) selectedProjects.get(0);
			}
		}
		if (project != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the project to export
	 * 
	 * @return IProject project to export
	 */
	public IProject getProject() {
		return this.project;
	}
}
