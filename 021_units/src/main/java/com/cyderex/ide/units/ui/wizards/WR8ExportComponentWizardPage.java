/*
 * First wizard page: lists workspace component projects and their component types in a
 * single-selection tree, shows the chosen type's version and author read-only, and offers a
 * Configure link to edit them. Selecting a component type stores it and its project in the shared
 * context and marks the page complete only when the version passes PluginTypeHelper.checkVersion.
 * On its first display the page preselects a component from the selection the wizard was started
 * with.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.dialogs.ConfigureVersionDialog;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;
import com.cyderex.ide.units.ui.viewers.PluginElementsContentProvider;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

final class WR8ExportComponentWizardPage extends WizardPage {

	/**
	 * Serves as the page name and as the suffix of the help context id set in createControl.
	 */
	private static final String NAME = "WR8ExportComponentWizardPage1";

	private final WR8ExportComponentWizardContext wizardContext;
	private TreeViewer projectsViewer;
	/**
	 * Display-only editors: their text controls are made read-only and filled from the selected
	 * type.
	 */
	private StringFieldEditor version;
	private StringFieldEditor author;
	
	public WR8ExportComponentWizardPage(final WR8ExportComponentWizardContext wizardContext) {
		super(NAME);
		this.wizardContext = Preconditions.checkNotNull(wizardContext);
		setTitle("Select Component");
		setDescription("Select the custom component you want to export.");
		setPageComplete(false);
		setErrorMessage(null);
	}

	@Override
	public void createControl(final Composite parent) {

		initializeDialogUnits(parent);

		final Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, false));
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		final Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setLayoutData(gd);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the component to export:");

		final Tree tree = new Tree(topLevel, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | SWT.BORDER);
		projectsViewer = new TreeViewer(tree);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Gives the tree a preferred height of 200 pixels inside its fill-both cell.
		data.heightHint = 200;
		tree.setLayoutData(data);
		projectsViewer.setLabelProvider(new PluginElementsLabelProvider());
		projectsViewer.setContentProvider(new ExportUnitsContentProvider());
		fillProjectsViewer();

		final Group summary = new Group(topLevel, SWT.NONE);
		summary.setText("Version");
		final GridLayout unitNameLayout = new GridLayout(3, false);
		summary.setLayout(unitNameLayout);
		GridData unitNameData = new GridData(GridData.FILL_HORIZONTAL);
		summary.setLayoutData(unitNameData);
		this.version = new StringFieldEditor("version", " Version: ", summary);
		this.version.getTextControl(summary).setEditable(false);

		this.author = new StringFieldEditor("author", " Author: ", summary);
		this.author.getTextControl(summary).setEditable(false);

		final Hyperlink link = new Hyperlink(summary, SWT.UNDERLINE_LINK);
		link.setUnderlined(true);
		link.setText("Configure...");
		// Hidden until a component type is selected, because editVersionConfiguration works on the
		// type stored in the context.
		link.setVisible(false);
		final HyperlinkSettings linkSettings = new HyperlinkSettings(summary.getDisplay());
		link.setForeground(linkSettings.getActiveForeground());
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(final HyperlinkEvent e) {
				editVersionConfiguration(link.getShell());
			}
		});

		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection) projectsViewer.getSelection();
				final Object sel = selection.getFirstElement();
				// Only component types can be exported; a project node clears the fields, hides
				// the link and keeps the page incomplete.
				if (sel instanceof ITopPluginType) {
					final ITopPluginType unitType = (ITopPluginType) sel;
					version.setStringValue(unitType.getVersion());
					author.setStringValue(unitType.getAuthor());
					// The page stays incomplete while the version fails checkVersion, so the
					// wizard cannot finish until the version is configured through the link.
					if (!PluginTypeHelper.checkVersion(unitType.getVersion())) {
						setErrorMessage("Invalid or not defined version. Please configure the unit version.");
						setPageComplete(false);
					} else {
						setErrorMessage(null);
						setPageComplete(true);
					}
					link.setVisible(true);
					wizardContext.setComponentType(unitType);
					// The project comes from the type's tree parent, which the content provider
					// reports as the type's own getParent; the cast expects that parent to be an
					// IUnitProject.
					wizardContext.setProject(((IUnitProject)((ITreeContentProvider)projectsViewer.getContentProvider()).getParent(unitType)).getProject());
				} else {
					setErrorMessage("Select a component type.");
					setPageComplete(false);
					version.setStringValue(""); 
					author.setStringValue("");
					link.setVisible(false);
				}
			}
		});

		// The page starts incomplete with no error shown, so the first message appears only after
		// a selection.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.units." + NAME);
	}

	/**
	 * Makes the preselection in setVisible run only the first time the page is shown, so coming
	 * back from a later page keeps the user's choice.
	 */
	private boolean first = true;
	
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		if (visible && first) {
			first = false;
			final IStructuredSelection initialSelection = wizardContext.getSelection();
			// Only a single File or workspace resource is used; any other initial selection leaves
			// the tree unselected.
			if (initialSelection.size() == 1 && 
					(initialSelection.getFirstElement() instanceof File || initialSelection.getFirstElement() instanceof IResource)) {
				final Object selection = initialSelection.getFirstElement();
				
			
				if (selection instanceof File) {
					final File componentDir = (File)selection;
					// A File is treated as a component directory: its project is found by
					// directory and the component type is looked up under the directory's name.
					final IUnitProject compProject = UnitsPlugin.findBundleProjectByDirectory(componentDir);
					if (compProject != null) {
						final String compName = ((File)selection).getName();
						final ITopPluginType unitType = compProject.getPluginModel().getTopPluginType(compName, null);
						if (unitType != null) {
							projectsViewer.setSelection(new StructuredSelection(unitType), true);
							wizardContext.setComponentType(unitType);
						}
					}
				} else {
					final IResource resource = (IResource)initialSelection.getFirstElement();
					final IProject project = resource.getProject();
					// A resource selects the first component type of its project, provided the
					// project is a supported components project with at least one type.
					final ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
					if (type != null) {
						final IUnitProject unitProject = UnitsPlugin.getUnitModel(type).getUnitProject(project.getName(), null);
						if (unitProject != null && !unitProject.getTopPluginTypes().isEmpty()) {
							final ITopPluginType unitType = (ITopPluginType) unitProject.getTopPluginTypes().get(0);
							projectsViewer.setSelection(new StructuredSelection(unitType), true);
							wizardContext.setComponentType(unitType);
							wizardContext.setProject(unitProject.getProject());
						}
					}
				}
				
			}
		}
	}
	
	public void fillProjectsViewer() {
		projectsViewer.setInput(ExportUnitsContentProvider.INPUT);
	}

	/**
	 * Opens ConfigureVersionDialog on the stored component type; on OK it revalidates and
	 * refreshes the fields only if version or author changed, using the same completeness rule as
	 * the tree listener.
	 */
	private void editVersionConfiguration(final Shell shell) {

		final ITopPluginType unitType = wizardContext.getComponentType();
		final ConfigureVersionDialog dialog = new ConfigureVersionDialog(shell, unitType);
		if (dialog.open() != Window.OK) {
			return;
		}
		final ITopPluginType newUnitType = (ITopPluginType) dialog.getFirstResult();
		final String newVersion = newUnitType.getVersion();
		final String newAuthor = newUnitType.getAuthor();
		// With nothing changed there is nothing to revalidate, and the page state stays as it is.
		if (newVersion.equals(version.getStringValue()) && newAuthor.equals(author.getStringValue())) {
			return;
		}
		if (!PluginTypeHelper.checkVersion(newUnitType.getVersion())) {
			setErrorMessage("Invalid or not defined version. Please configure the component version.");
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setPageComplete(true);
		}
		
		version.setStringValue(newUnitType.getVersion());
		author.setStringValue(newUnitType.getAuthor());
	}

	/**
	 * Tree content with a private INPUT sentinel as root: its children are the workspace unit
	 * projects of every ComponentsProjectType that have children, sorted; a project's children
	 * come from the superclass, and component types are leaves.
	 */
	private static class ExportUnitsContentProvider extends PluginElementsContentProvider {

		public ExportUnitsContentProvider() {
			super(null);
		}

		/**
		 * Compared by identity; setInput(INPUT) in fillProjectsViewer makes getChildren build the
		 * project list.
		 */
		private static final Object INPUT = new Object();
		
		@Override
		public Object[] getChildren(final Object parentElement) {
			if (parentElement == INPUT) {
				final List<IUnitProject> projects = Lists.newArrayList();
				for (final ComponentsProjectType type : ComponentsProjectType.values()) {
					projects.addAll(UnitsPlugin.getUnitModel(type).getUnitProjects(null));
				}
				final List<IUnitProject> children = Lists.newArrayList();
				for (final IUnitProject project : projects) {
					// Projects outside the workspace or with no children are left out of the tree.
					if (project.isWorkspaceProject() && hasChildren(project)) {
						children.add(project);
					}
				}
				Collections.sort(children);
				return children.toArray();
			}
			
			if (parentElement instanceof IUnitProject) {
				return super.getChildren(parentElement);
			}
			if (parentElement instanceof ITopPluginType) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			
			
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		
		@Override
		public Object getParent(final Object element) {
			// The sentinel root has no parent, and neither do elements of any other type.
			if (element == INPUT) {
				return null;
			} 
			if (element instanceof IUnitProject) {
				return ((IUnitProject) element).getParent();
			} 
			if (element instanceof ITopPluginType) {
				return ((ITopPluginType) element).getParent();
			} 
			
			return null;
		}

	}
	
	
}
