/*
 * Wizard page where the user picks a target project from a single-selection table and types the
 * name of the new plugin element. The table is filled from the wizard's available projects, and
 * the project of the single resource in the context's workbench selection is preselected. Changes
 * to the table or the name field call the wizard's updateWizardValidationStatus, and validate runs
 * the checks and sets page completion. When all checks pass, the name and the project are written
 * to the shared PluginElementWizardContext, which in turn runs its target-project hook.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Page with a table viewer to choose the target project.
 * 
 */
final class TargetComponentsProjectWizardPage extends WizardPage {
	private Text nameEditor;
	private TableViewer projectsViewer;
	/**
	 * Supplies the workbench selection used for preselection and receives the name and project
	 * once validation succeeds.
	 */
	private final PluginElementWizardContext<?> wizardContext;
	private final AbstractPluginElementWizard<?, ?> fWizard;

	/**
	 * Constructor
	 * 
	 * @param wizardContext
	 * @param wizard
	 */
	public TargetComponentsProjectWizardPage(PluginElementWizardContext<?> wizardContext, AbstractPluginElementWizard<?, ?> wizard) {
		// The simple class name serves as the page name.
		super(TargetComponentsProjectWizardPage.class.getSimpleName());
		this.wizardContext = Preconditions.checkNotNull(wizardContext);
		fWizard = Preconditions.checkNotNull(wizard);
		
		setTitle("Location");
		setDescription("Choose where to create a new custom " + getPluginElementTypeName() + ".");
		// Starts incomplete until validate finds a valid project and name.
		setPageComplete(false);
	}

	private String getPluginElementTypeName() {
		return fWizard.getPluginElementTypeName();
	}
	
	/**
	 * Picks the article from the first letter of the type name: "entry" gives "an entry" and
	 * "block" gives "a block". It assumes a non-empty type name, because charAt(0) needs one.
	 */
	private String getPluginElementTypeName2() {
		String typeName = getPluginElementTypeName();
		switch (typeName.toLowerCase().charAt(0)) {
		case 'a':
		case 'e':
		case 'i':
		case 'o':
		case 'u':
			return "an " + typeName;
		default:
			return "a " + typeName;
		}
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		// top level group
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the target project:");

		// SWT.SINGLE allows at most one selected project, which matches getTargetProject reading
		// only the first element.
		Table table = new Table(topLevel, SWT.SINGLE | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		projectsViewer = new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Requests 300 pixels of height so several projects are visible, while FILL_BOTH still
		// lets the table take extra space.
		data.heightHint = 300;
		table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						// Notifies the wizard on every selection change so it can refresh the
						// validation state.
						fWizard.updateWizardValidationStatus();
					}
				});

		Composite nameArea = new Composite(topLevel, SWT.NONE);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameArea.setLayoutData(nameData);
		// Two columns, with the label on the left and the name field stretching on the right.
		GridLayout layout= new GridLayout(2, false);
		nameArea.setLayout(layout);
		
		Label label = new Label(nameArea, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText(Strings2.capitalize(getPluginElementTypeName()) + " name:");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		nameEditor = new Text(nameArea, SWT.BORDER);
		nameEditor.setLayoutData(gd);
		nameEditor.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				fWizard.updateWizardValidationStatus();
			}
		});		
		nameEditor.setBackground(UnitsProjectWizard.TEXT_FIELD_BG_COLOR);

		// Runs after the name field exists, since preselecting a project fires the selection
		// listener.
		fillProjectsViewer();
		
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		// The help context id is the package prefix followed by the page's simple class name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,
				"com.cyderex.ide.units."
						+ this.getClass().getSimpleName());
	}
	
	private void fillProjectsViewer() {
		// The projects are copied into an array once; the table is not refilled after the page is
		// created.
		final Object[] projects = Lists.newArrayList(fWizard.getAvailableProjects()).toArray();
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			@Override
			public Object[] getElements(Object inputElement) {
				// the content provider itself is used as the viewer input
				if (this != inputElement) {
					// Any input other than this provider yields an empty table.
					return new Object[0];
				}
				return projects;
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		// Using the provider as its own input makes getElements return the captured project array.
		projectsViewer.setInput(contentProvider);
		IStructuredSelection selection = wizardContext.getSelection();
		// Only a single selected resource, or an adaptable that yields one, preselects its
		// project; anything else leaves the table unselected.
		IResource resource = getSingleSelectedResource(selection);
		if (resource != null) {
			IProject project = resource.getProject();		
			if (project != null) {
				// The true argument scrolls the preselected row into view.
				projectsViewer.setSelection(new StructuredSelection(project), true);
			}
		}
	}
	
	/**
	 * Checks in order that a project is chosen, the name is non-empty, the name uses only allowed
	 * characters, the project has a supported type, no type of that name exists in the project or
	 * as a non-workspace type, and no Components or Events member matches the name ignoring case.
	 * A missing project or an empty name fails silently; the other checks set an error message.
	 */
	private boolean doValidate() {
		// Clears any earlier message, so an early return for a missing project or name shows no
		// error.
		setErrorMessage(null);
		final IProject project = getTargetProject();
		if (project == null) {
			return false;
		}
		final String pluginElementName = nameEditor.getText();
		if (pluginElementName == null || "".equals(pluginElementName)) {
			return false;
		}
		if (!isValidXMLTag(pluginElementName)) {
			setErrorMessage(new StringBuilder("The entered ").append(getPluginElementTypeName()).append(" name is not valid.").toString());
			return false;			
		}
		final ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
		if (componentsProjectType == null) {
			setErrorMessage("Unexpected project type.");
			return false;
		}
		final IPluginModel pluginModel = UnitsPlugin.getUnitModel(componentsProjectType);
		// A non-null result means some type known to the model already uses this name.
		final ITopPluginType<?,?,?> type = pluginModel.getTopPluginType(pluginElementName, null);
		final IUnitProject componentProject = pluginModel.getUnitProject(project.getName(), null);
		// The unit project is fetched by name, so this asserts that it wraps the same workspace
		// project.
		Preconditions.checkArgument(project.equals(componentProject.getProject()));
		if (type != null) {
			if (componentProject.getTopPluginTypes().contains(type)) {
				setErrorMessage(new StringBuilder("The selected project already contains ").append(getPluginElementTypeName2()).append(" with the same name.").toString());
				return false;
			}
			// A type that is not in this project still blocks the name unless it is a workspace
			// type.
			if (!type.isWorkspaceType()) {
				setErrorMessage(new StringBuilder("A predefined ").append(getPluginElementTypeName()).append(" with name ").append(pluginElementName).append(" already exists. Choose an other name.").toString());
				return false;				
			}
		}
		// Catches names that differ only in case: entering Foo is rejected when Components holds a
		// member named foo.
		for (String mainFolderName : new String[] { "Components", "Events" }) {
			IFolder mainFolder = componentProject.getProject().getFolder(mainFolderName);
			if (mainFolder.exists() && checkMembers(mainFolder, pluginElementName)) {
				setErrorMessage(new StringBuilder("The selected project already contains ").append(getPluginElementTypeName2()).append(" with the same name but with different cases. This can cause conflicts.").toString());
				return false;
			}
		}
		setErrorMessage(null);
		// Written only after every check passes, so this page never stores a rejected name.
		wizardContext.setPluginElementName(pluginElementName);
		// Setting the project also runs the context's handleSetTargetProject hook with the
		// validated project.
		wizardContext.setTargetProject(getTargetProject());
		return true;
	}

	private IProject getTargetProject() {
		// Yields null when nothing is selected; the cast relies on the viewer holding the projects
		// supplied by the wizard.
		return (IProject) ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
	}
	
	/**
	 * Overridden to set the focus to the entry field when the page
	 * has become visible.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible)
			nameEditor.setFocus();
	}

	/**
	 * Checks whether the folder contains a member with the given name, ignoring case.
	 * 
	 * @param mainFolder
	 * @param pluginElementName
	 * @return <code>true</code> if such a member exists
	 */
	private static boolean checkMembers(IFolder mainFolder, String pluginElementName) {
		IResource[] members;
		try {
			// A folder that cannot be listed is logged and treated as having no clash.
			members = mainFolder.members();
		} catch (CoreException e) {
			members = null;
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		}
		if (members == null) {
			return false;
		}
		for (IResource member : members) {
			// equalsIgnoreCase also counts exact matches, not only case variants.
			if (member.getName().equalsIgnoreCase(pluginElementName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param pluginElementName
	 * @return <code>true</code> if the name contains only allowed characters
	 */
	private static boolean isValidXMLTag(String pluginElementName) {
		/*
		 * Allowed name characters are: letters, digits, hyphen ("-"), underscore ("_") and period (".")
		 */
		for (int i = 0; i < pluginElementName.length(); i++) {
			// The first character gets no special rule, so a name like 1abc passes; the empty
			// string also passes here, but doValidate rejects it earlier.
			char charAt = pluginElementName.charAt(i);
			// isDigit and isLetter accept any Unicode letter or digit, not only ASCII.
			if (!Character.isDigit(charAt)
				&& !Character.isLetter(charAt)
				&& charAt != '.'
				&& charAt != '_'
				&& charAt != '-') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return the selected resource if there is only one resource selected.
	 * 
	 * @param selection The current ISelection
	 * @return IResource or <code>null</code>
	 */
	private static IResource getSingleSelectedResource(IStructuredSelection selection) {
		if (selection == null) {
			return null;
		}
		// A multiple selection gives no preselection rather than picking one of its elements.
		if (selection.size() != 1) {
			return null;
		}
		Object elem = selection.getFirstElement();
		if (elem instanceof IResource) {
			return (IResource) elem;
		}
		// Objects that are not resources themselves may still adapt to one.
		if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource) {
				return (IResource) elem;
			}
		}
		return null;
	}
	
	public void validate() { 
		// Public entry point that reruns the checks and sets page completion from their result.
		setPageComplete(doValidate());
	}
}
