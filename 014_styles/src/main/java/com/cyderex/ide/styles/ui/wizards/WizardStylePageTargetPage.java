/*
 * Wizard page that asks for a target project and a file name for a new style page, then creates
 * that file from a bundled template. It shares state with the other wizard pages through the
 * wizardContext map. It reads "selection", "unit" and "type" from that map and writes "file". The
 * project list is rebuilt each time the page is shown. Every name edit or project selection reruns
 * the two validations, and only a passing validateFullResourcePath stores the "file" entry that
 * createNewFile later reads.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.fieldassist.FieldAssistColors;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.model.WorkbenchLabelProvider;

final class WizardStylePageTargetPage extends WizardPage {
	/**
	 * Appended to new file names and used in the template resource name.
	 */
	private static final String STYLE_PAGE_EXTENSION = "page";

	private Text nameEditor;

	private TableViewer projectsViewer;

	/**
	 * Shared with the other wizard pages, keyed by the strings "selection", "unit", "type" and
	 * "file".
	 */
	private Map<String, Object> wizardContext;

	public WizardStylePageTargetPage(final String pageName,
			final Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		setTitle("Style Page Details"); 
		setDescription("Choose the name and the location of the new page."); 
		// The page starts incomplete until a project and a valid name are both given.
		setPageComplete(false); 
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		final Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		final Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the target project:"); 

		Table table = new Table(topLevel, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		projectsViewer = new TableViewer(table);
		final GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		table.setLayoutData(data);

		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						// The cheap check runs first and sets no message. The path check runs only
						// if it passes, since that check needs a project and stores the target
						// file. The error text is cleared only when both checks pass.
						setPageComplete(validateTarget());
						if (isPageComplete()) {
							setPageComplete(validateFullResourcePath());
						}
						if (isPageComplete()) {
							setErrorMessage(null);
						}
					}
				});

		final Composite nameArea = new Composite(topLevel, SWT.NONE);
		final GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameArea.setLayoutData(nameData);
		final GridLayout layout = new GridLayout(2, false);
		nameArea.setLayout(layout);

		final Label label = new Label(nameArea, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText("Name:"); 
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);

		nameEditor = new Text(nameArea, SWT.BORDER);
		nameEditor.setLayoutData(gd);
		nameEditor.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Same validation sequence as the project selection listener, so editing either
				// field gives the same result.
				setPageComplete(validateTarget());
				if (isPageComplete()) {
					setPageComplete(validateFullResourcePath());
				}
				if (isPageComplete()) {
					setErrorMessage(null);
				}
			}
		});
		nameEditor.setBackground(FieldAssistColors
				.getRequiredFieldBackgroundColor(nameEditor));
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topLevel,
						"com.cyderex.ide.styles." + getClass().getSimpleName()); 
	}

	/**
	 * Installs a content provider that lists workspace projects when the input is set. If the
	 * selected resource's project has a style nature, every project with that same nature is
	 * listed. Any other project is listed when a "unit" tag is set, the project has the components
	 * nature, and one of its top plugin types has that name. The selected resource's project is
	 * then preselected.
	 */
	public void fillProjectsViewer() {
		final IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			@SuppressWarnings("deprecation")
			public Object[] getElements(Object inputElement) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
						.getProjects();
				List<IProject> projectList = Lists.newArrayList();

				ComponentsProjectType componentsProjectType = null;
				String styleProjectNatureId = null;
				final IResource resource = getSingleSelectedResource((IStructuredSelection) wizardContext
						.get("selection")); //$NON-NLS-1$
				final IProject project = resource != null ? resource
						.getProject() : null;
				if (project != null) {
					componentsProjectType = ComponentsProjectType
							.getSupportedType(project);
					// The first matching nature in the plugin's list wins; later ones are not
					// checked.
					for (String natureId : StylesPlugin.STYLE_PROJECT_NATURE_IDS) {
						if (ProjectNatures.hasNature(project, natureId)) {
							styleProjectNatureId = natureId;
							break;
						}
					}
				}

				String componentTag = (String) wizardContext.get("unit"); //$NON-NLS-1$

				for (IProject prj : projects) {
					// The else-if means the component test runs only for projects that lack the
					// style nature.
					if (!Strings.isNullOrEmpty(styleProjectNatureId)
							&& ProjectNatures.hasNature(prj,
									styleProjectNatureId)) {
						projectList.add(prj);
					} else if (!Strings.isNullOrEmpty(componentTag)
							&& componentsProjectType != null
							&& ProjectNatures.hasNature(prj,
									componentsProjectType.projectNatureId)) {
						IUnitProject compProject = UnitsPlugin.getUnitModel(
								componentsProjectType).getUnitProject(
								prj.getName(), null);
						if (compProject != null) {
							for (ITopPluginType compType : compProject
									.getTopPluginTypes()) {
								// The break stops after the first matching type, so a project is
								// added at most once.
								if (compType.getName().equals(componentTag)) {
									projectList.add(prj);
									break;
								}
							}
						}
					}
				}
				return projectList.toArray();
			}
		};

		projectsViewer.setContentProvider(contentProvider);
		// A placeholder input triggers getElements; the provider ignores it and reads the
		// workspace and context directly.
		projectsViewer.setInput(new Object());
		IResource resource = getSingleSelectedResource((IStructuredSelection) wizardContext
				.get("selection")); //$NON-NLS-1$
		if (resource != null) {
			IProject project = resource.getProject();
			if (project != null) {
				// Selecting through the viewer fires the selection listener, so validation runs
				// for the preselected project too.
				projectsViewer.setSelection(new StructuredSelection(project),
						true);
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			fillProjectsViewer();
			nameEditor.setFocus();
		}
	}

	/**
	 * Needs a selected project and a name that is not blank after trimming. It sets no error
	 * message.
	 */
	private boolean validateTarget() {
		if (getTargetProject() == null) {
			return false;
		}
		String name = nameEditor.getText();
		if (name != null) {
			name = name.trim();
		}
		if ((name == null) || name.equals("")) { 
			return false;
		}

		return true;
	}

	/**
	 * Returns true when no project is selected; the listeners only call it after validateTarget
	 * has passed. The project path plus the computed name must be a valid file path and must not
	 * already exist. Only then is the file stored under "file".
	 */
	protected boolean validateFullResourcePath() {
		final IProject project = getTargetProject();
		if (project == null) {
			return true;
		}
		final IPath relativePath = computeResourcePath();
		final IPath resourcePath = project.getFullPath().append(relativePath);
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus result = workspace.validatePath(resourcePath.toString(),
				IResource.FILE);
		if (!result.isOK()) {
			setErrorMessage(result.getMessage());
			return false;
		}
		IFile file = project.getFile(relativePath);
		if (file.exists()) {
			setErrorMessage("A style page with the same name is already present."); 
			return false;
		}
		wizardContext.put("file", file); //$NON-NLS-1$
		return true;
	}

	/**
	 * Needs "type" in the context. The ".suffix" text is appended unless it already appears
	 * anywhere in the name. Then ".page" is added unless the name already ends with "page". For
	 * example, "home" with suffix S becomes "home.S.page", while "home.S.page" is kept as it is.
	 */
	protected IPath computeResourcePath() {
		String fileName = nameEditor.getText();
		String type = "."
				+ ((IStylePage.Type) wizardContext.get("type")).suffix; //$NON-NLS-1$
		if (fileName.indexOf(type) == -1) {
			fileName += type;
		}
		IPath path = new Path(fileName);
		if (!fileName.endsWith(STYLE_PAGE_EXTENSION)) {
			path = path.addFileExtension(STYLE_PAGE_EXTENSION);
		}
		return path;
	}

	/**
	 * Null when no project is selected.
	 */
	private IProject getTargetProject() {
		return (IProject) ((IStructuredSelection) projectsViewer.getSelection())
				.getFirstElement();
	}

	/**
	 * Depends on an earlier passing validateFullResourcePath having stored "file". It copies the
	 * template "Default.<suffix>.page", found next to this class, into that file. The operation
	 * runs forked and cancelable in the wizard container. It returns null if the user cancels or
	 * the operation throws.
	 */
	public IFile createNewFile() {
		final IFile file = (IFile) wizardContext.get("file"); //$NON-NLS-1$
		// create the new file from the default template of the selected type
		WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {

			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				InputStream inStream = null;
				try {
					// All 100 work units go to the file creation step.
					monitor.beginTask("Creating", 100); //$NON-NLS-1$
					final Class<?> clazz = WizardStylePageTargetPage.class;
					inStream = clazz
							.getResourceAsStream("Default." //$NON-NLS-1$
									+ ((IStylePage.Type) wizardContext.get("type")).suffix + '.' + STYLE_PAGE_EXTENSION); //$NON-NLS-1$
					file.create(inStream, true, new SubProgressMonitor(monitor,
							100));
				} finally {
					// Closed in finally so the template stream is released even when file creation
					// fails. closeQuietly accepts null, which covers a template that was not
					// found.
					IOUtils.closeQuietly(inStream);
					monitor.done();
				}
			}
		};

		try {
			getContainer().run(true, true, op);
		} catch (InterruptedException e1) {
			return null;
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * Returns a resource only for a selection of exactly one element that is a resource or adapts
	 * to one. Otherwise it returns null.
	 */
	private IResource getSingleSelectedResource(IStructuredSelection sel) {
		if (sel == null)
			return null;
		if (sel.size() != 1)
			return null;
		Object elem = sel.getFirstElement();
		if (elem instanceof IResource) {
			return (IResource) elem;
		} else if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource) {
				return (IResource) elem;
			}
		}
		return null;
	}
}
