/*
 * First page of the export wizard: a tree of workspace unit projects and their units, where the
 * user picks one unit and sees its version and author read-only below. Selecting a unit puts the
 * unit under "unit" and its project under "project" in the context map shared with the wizard. The
 * page is marked complete only when PluginTypeHelper.checkVersion accepts the version. The
 * Configure link opens a dialog for version and author and then checks completion again. If the
 * wizard opens on a single File or workspace resource, the page preselects the matching unit.
 */
package com.cyderex.ide.units.ui.wizards;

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
import java.util.Map;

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

public class WR5ExportUnitWizardPage extends WizardPage {

    /**
     * Tree whose root input is ExportUnitsContentProvider.INPUT; its content provider also
     * supplies the unit's parent project.
     */
    private TreeViewer projectsViewer;

    /**
     * Owned by the wizard; the "unit" entry written here is what performFinish exports.
     */
    private Map<String, Object> wizardContext;

    /**
     * Read-only display; editVersionConfiguration compares dialog results against its current
     * text.
     */
    private StringFieldEditor version;

    private StringFieldEditor author;

    /**
     * The selection the wizard was opened with; it is examined once, in createControl, for
     * preselection.
     */
    private IStructuredSelection initialSelection;

    public WR5ExportUnitWizardPage(String pageName, IStructuredSelection selection, Map<String, Object> wizardContext) {
        super(pageName);
        this.wizardContext = wizardContext;
        this.initialSelection = selection;
        // Stays incomplete until a unit whose version passes checkVersion is selected.
        setPageComplete(false);
        setErrorMessage(null);
    }

    @Override
    public void createControl(Composite parent) {

        initializeDialogUnits(parent);

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout(1, false));
        topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        // Create the unit controls
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        Label projectLabel = new Label(topLevel, SWT.LEFT);
        projectLabel.setLayoutData(gd);
        projectLabel.setFont(topLevel.getFont());
        projectLabel.setText("Select the component to export:");
        // SWT.SINGLE allows at most one selected node, so getFirstElement in the listener is the
        // whole selection.
        Tree tree = new Tree(topLevel, SWT.SINGLE | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        projectsViewer = new TreeViewer(tree);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL
                | GridData.GRAB_VERTICAL);
        // Gives the tree a starting height of 200 pixels, while the grab flags let it take any
        // spare space.
        data.heightHint = 200;
        tree.setLayoutData(data);
        projectsViewer.setLabelProvider(new PluginElementsLabelProvider());
        projectsViewer.setContentProvider(new ExportUnitsContentProvider());
        fillProjectsViewer();

        Group summary = new Group(topLevel, SWT.NONE);
        summary.setText("Version");
        GridLayout unitNameLayout = new GridLayout(3, false);
        summary.setLayout(unitNameLayout);
        GridData unitNameData = new GridData(GridData.FILL_HORIZONTAL);
        summary.setLayoutData(unitNameData);
        version = new StringFieldEditor("version", " Version: ", summary);
        // Values can be changed only through the Configure link, never typed in.
        version.getTextControl(summary).setEditable(false);
        author = new StringFieldEditor("author", " Author: ", summary);
        author.getTextControl(summary).setEditable(false);
        final Hyperlink link = new Hyperlink(summary, SWT.SINGLE);
        link.setUnderlined(true);
        link.setText("Configure...");
        // Hidden until a unit is selected, because the dialog it opens needs a unit in the
        // context.
        link.setVisible(false);
        HyperlinkSettings linkSettings = new HyperlinkSettings(summary.getDisplay());
        link.setForeground(linkSettings.getActiveForeground());
        link.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                editVersionConfiguration(link.getShell());
            }

        });


        // Runs on every selection change, including the programmatic setSelection calls below. A
        // unit fills the fields, updates the error and completion state, and stores the unit and
        // its project. Any other node, such as a project, clears the fields and marks the page
        // incomplete.
        projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) projectsViewer
                        .getSelection();
                Object sel = selection.getFirstElement();
                if (sel instanceof ITopPluginType) {
                    ITopPluginType unitType = (ITopPluginType) sel;
                    version.setStringValue(unitType.getVersion());
                    author.setStringValue(unitType.getAuthor());
                    if (!PluginTypeHelper.checkVersion(unitType.getVersion())) {
                        setErrorMessage("Invalid or not defined version. Please configure the unit version.");
                        setPageComplete(false);
                    } else {
                        setErrorMessage(null);
                        setPageComplete(true);
                    }
                    link.setVisible(true);
                    wizardContext.put("unit", unitType);
                    // The project is found by asking the content provider for the unit's parent,
                    // which comes from unitType.getParent() and is cast to IUnitProject.
                    wizardContext
                            .put("project", ((IUnitProject) ((ITreeContentProvider) projectsViewer
                                    .getContentProvider()).getParent(unitType))
                                    .getProject());
                } else {
                    setErrorMessage("Select a unit type.");
                    setPageComplete(false);
                    version.setStringValue("");
                    author.setStringValue("");
                    link.setVisible(false);
                }
            }
        });

        // Preselection happens only when exactly one element was selected and it is a File or an
        // IResource.
        if (initialSelection.size() == 1
                && (initialSelection.getFirstElement() instanceof File || initialSelection
                        .getFirstElement() instanceof IResource)) {
            Object selection = initialSelection.getFirstElement();
            if (selection instanceof File) {
                File componentDir = (File) selection;
                // For a File, the directory's own name is used as the unit name within the project
                // that contains that directory.
                IUnitProject compProject = UnitsPlugin
                        .findBundleProjectByDirectory(componentDir);
                if (compProject != null) {
                    String compName = ((File) selection).getName();
                    ITopPluginType unitType = compProject
                            .getPluginModel().getTopPluginType(compName, null);
                    if (unitType != null) {
                        // Setting the selection with reveal true fires the listener above, which
                        // also stores "project"; the put below repeats "unit".
                        projectsViewer.setSelection(new StructuredSelection(
                                unitType), true);
                        wizardContext.put("unit", unitType);
                    }
                }
            } else {
                IResource resource = (IResource) initialSelection
                        .getFirstElement();
                IProject project = resource.getProject();
                // A null type means the project is not a supported kind, so nothing is
                // preselected.
                ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
                if (type != null) {
                    IUnitProject unitProject = UnitsPlugin.getUnitModel(type)
                            .getUnitProject(project.getName(), null);
                    if (unitProject != null && !unitProject.getTopPluginTypes().isEmpty()) {
                        // Takes the project's first unit; for units [A, B], A is selected.
                        ITopPluginType unitType = (ITopPluginType) unitProject.getTopPluginTypes().get(0);
                        projectsViewer.setSelection(new StructuredSelection(
                                unitType), true);
                        wizardContext.put("unit", unitType);
                        wizardContext.put("project", unitProject.getProject());
                    }
                }
            }
        }

        // This runs after any preselection. It recomputes the completion state from the current
        // selection and clears the error message that the selection listener just set.
        Object selected = ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
        setPageComplete(selected instanceof ITopPluginType
                && PluginTypeHelper.checkVersion(((ITopPluginType) selected).getVersion()));
        setErrorMessage(null); // should not initially have error message
        setMessage(null);
        // Registers the composite as this page's control.
        setControl(topLevel); // show the composite
        // The help context id is "com.cyderex.ide.units." followed by this class's simple name.
        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(
                        parent,
                        "com.cyderex.ide.units."
                                + getClass().getSimpleName());
    }

    /**
     * Setting the input again rebuilds the whole tree from the unit models.
     */
    public void fillProjectsViewer() {
        projectsViewer.setInput(ExportUnitsContentProvider.INPUT);
    }

    /**
     * Opens ConfigureVersionDialog for the unit held in the context. On OK, if the dialog's
     * version or author differs from the shown text, completion is checked again and the fields
     * are updated. Cancel or unchanged values leave the page as it was.
     */
    private void editVersionConfiguration(Shell shell) {
        ITopPluginType unitType = (ITopPluginType) wizardContext
                .get("unit");
        ConfigureVersionDialog dialog = new ConfigureVersionDialog(shell, unitType);
        if (dialog.open() == Window.OK) {
            ITopPluginType newUnitType = (ITopPluginType) dialog.getFirstResult();
            String newVersion = newUnitType.getVersion();
            String newAuthor = newUnitType.getAuthor();
            if (!newVersion.equals(version.getStringValue())
                    || !newAuthor.equals(author.getStringValue())) {
                // Applies the same version rule as the selection listener, so both paths agree on
                // when the page is complete.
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
        }
    }

    /**
     * Tree content for this page. The root lists workspace projects of every ComponentsProjectType
     * that have children, sorted; a project's children come from the base provider; units are
     * leaves.
     */
    private static class ExportUnitsContentProvider extends
            PluginElementsContentProvider {

        /**
         * Sentinel root input, recognised by identity (==) rather than by equals.
         */
        private static final Object INPUT = new Object();

        public ExportUnitsContentProvider() {
            super(null);
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement == INPUT) {
                List<IUnitProject> projects = Lists.newArrayList();
                // Collects unit projects from the model of each ComponentsProjectType before
                // filtering.
                for (ComponentsProjectType type : ComponentsProjectType.values()) {
                    projects.addAll(UnitsPlugin.getUnitModel(type)
                            .getUnitProjects(null));
                }
                List<IUnitProject> children = Lists.newArrayList();
                for (IUnitProject project : projects) {
                    // Projects outside the workspace, or with no children, are left out, so every
                    // project shown has a unit to pick.
                    if (project.isWorkspaceProject() && hasChildren(project)) {
                        children.add(project);
                    }
                }
                // Sorts by IUnitProject's natural ordering.
                Collections.sort(children);
                return children.toArray();
            }
            if (parentElement instanceof IUnitProject) {
                return super.getChildren(parentElement);
            }
            if (parentElement instanceof ITopPluginType) {
                // Units have no children, so the tree shows no expand arrow for them.
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            }
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }

        @Override
        public Object getParent(Object element) {
            // The sentinel root has no parent.
            if (element == INPUT) {
                return null;
            }
            if (element instanceof IUnitProject) {
                return ((IUnitProject) element)
                        .getParent();
            }
            if (element instanceof ITopPluginType) {
                return ((ITopPluginType) element)
                        .getParent();
            }
            return null;
        }

    }

}
