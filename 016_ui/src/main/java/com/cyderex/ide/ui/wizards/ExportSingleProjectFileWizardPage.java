/*
 * Builds the one page of the export wizard: a single-selection table of eligible projects, a
 * target-directory field and a Browse button. Every selection change, key release in the field and
 * browse action calls `validatePage`. That method writes "project" and "targetPath" into the
 * shared `wizardContext` map and marks the page complete only when both are usable. The project
 * list is rebuilt each time the page becomes visible. It then preselects the project of the
 * workbench selection stored under "selection".
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.core.CydeRexNatures;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page for choosing the project to export and the target directory.
 */
public class ExportSingleProjectFileWizardPage extends WizardPage {

	// The current wizard context
	private Map<String, Object> wizardContext;

	// Viewer for Project list
	private TableViewer projectsViewer;

	/**
	 * Its trimmed text is what gets stored under "targetPath".
	 */
	private Text targetPathField;

	private Button browseDirectoriesButton;

	/**
	 * Constructs a new page sharing the given wizard context.
	 * 
	 * @param pageName
	 *            name of the page
	 * @param wizardContext
	 *            context shared with the wizard
	 */
	public ExportSingleProjectFileWizardPage(String pageName, Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		// Starts incomplete so Finish stays disabled until `validatePage` accepts both a project
		// and a path.
		setPageComplete(false);
		setErrorMessage(null);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl
	 */
	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the project to export:");

		// `SWT.SINGLE` limits the table to one selected project, which `validatePage` reads as the
		// first element.
		Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		projectsViewer = new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL);
		data.heightHint = 300;
		table.setLayoutData(data);

		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				validatePage();
			}
		});

		Composite targetComp = new Composite(topLevel, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;
		targetComp.setLayout(layout);
		targetComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(targetComp, SWT.NONE).setText("Target Directory:");
		targetPathField = new Text(targetComp, SWT.BORDER);
		targetPathField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		targetPathField.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				validatePage();
			}
		});
		browseDirectoriesButton = new Button(targetComp, SWT.PUSH);
		browseDirectoriesButton.setText("Browse...");
		setButtonLayoutData(browseDirectoriesButton);
		browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				handleLocationDirectoryButtonPressed();
			}
		});

		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, "com.cyderex.ide.styles." + this.getClass().getSimpleName());
	}

	/**
	 * Validate the page.
	 */
	private void validatePage() {
		// `getFirstElement` returns null when nothing is selected, which keeps the page
		// incomplete.
		IProject project = (IProject) ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
		if (project == null) {
			setPageComplete(false);
			return;
		}
		setPageComplete(project != null);
		// The project is stored even when the path is still invalid. A previously stored
		// "targetPath" remains in the map after the field is cleared, but the page is then
		// incomplete.
		wizardContext.put("project", project);
		String targetPath = targetPathField.getText().trim();
		if (StringUtils.isBlank(targetPath)) {
			// An error is shown only once a path has been accepted before, so a fresh page shows
			// no error before the user types.
			if (wizardContext.containsKey("targetPath")) {
				setErrorMessage("Select a valid target directory");
			}
			setPageComplete(false);
			return;
		}
		wizardContext.put("targetPath", targetPath);
		setErrorMessage(null);
		setPageComplete(true);
	}

	/**
	 * Opens a dialog that allows to select the target directory.
	 */
	protected void handleLocationDirectoryButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(targetPathField.getShell());
		dialog.setMessage("Select the target directory where to export the single project file.");
		// The dialog opens at the workspace root when the field is blank. Otherwise it opens at
		// the typed path, but only if that path exists.
		String dirName = targetPathField.getText().trim();
		if (StringUtils.isBlank(dirName)) {
			dialog.setFilterPath(Workspaces.getRoot().getLocation().toOSString());
		} else {
			File path = new File(dirName);
			if (path.exists()) {
				dialog.setFilterPath(new Path(dirName).toOSString());
			}
		}
		// `open` returns null on cancel, which leaves the field unchanged; the page is revalidated
		// either way.
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			targetPathField.setText(selectedDirectory);
		}
		validatePage();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Refilling on each show makes the list match the workspace at that moment and reapplies
		// the preselection.
		if (visible) {
			fillProjectsViewer();
		}
	}

	/**
	 * Fill the project viewer.
	 */
	public void fillProjectsViewer() {
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			// The input is ignored; the workspace is queried directly. Only projects that
			// `CydeRexNatures.isModelFileProjectBased` accepts and that have an existing Model.wr
			// are listed.
			public Object[] getElements(Object inputElement) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				List<IProject> projectList = new ArrayList<IProject>();
				for (int i = 0; i < projects.length; ++i) {
					if (CydeRexNatures.isModelFileProjectBased(projects[i])) {
						IFile modelFile = projects[i].getFile("Model.wr");
						if (modelFile != null && modelFile.exists()) {
							projectList.add(projects[i]);
						}
					}
				}
				return projectList.toArray();
			}

		};
		projectsViewer.setContentProvider(contentProvider);
		// A placeholder input is needed so the viewer asks the content provider for elements.
		projectsViewer.setInput(new Object());
		IResource resource = getSingleSelectedResource((IStructuredSelection) wizardContext.get("selection"));
		if (resource != null) {
			IProject project = resource.getProject();
			if (project != null) {
				// Setting the selection fires the viewer's selection listener, so `validatePage`
				// runs and records the project. A project absent from the list leaves nothing
				// selected.
				projectsViewer.setSelection(new StructuredSelection(project), true);
			}
		}
	}

	/**
	 * Accepts only a selection of exactly one element. It returns that element if it is a
	 * resource, or its `IResource` adapter if it has one, and null in any other case.
	 */
	private IResource getSingleSelectedResource(IStructuredSelection sel) {
		if (sel == null) {
			return null;
		}
		if (sel.size() != 1) {
			return null;
		}
		Object elem = sel.getFirstElement();
		if (elem instanceof IResource) {
			return (IResource) elem;
		}
		if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource) {
				return (IResource) elem;
			}
		}
		return null;
	}
}
