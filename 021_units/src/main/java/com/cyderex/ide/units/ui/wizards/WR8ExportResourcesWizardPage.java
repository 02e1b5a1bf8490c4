/*
 * A wizard page lets the user tick files of the wizard context's project in a checkbox tree,
 * choose an export directory and enter a zip file name, and writes each choice into the shared
 * WR8ExportComponentWizardContext. The nested content provider shows workspace projects at the top
 * and java.io.File nodes below them, and the label provider gives them names and icons. The first
 * check listener carries check state down to subtrees and up through gray-checked ancestors. The
 * second check listener then rebuilds the list of ticked regular files and their project-relative
 * paths. Completion depends only on an existing directory and a non-empty name, and setVisible
 * loads the tree and fills in a default name each time the page is shown.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchContentProvider;

final class WR8ExportResourcesWizardPage extends WizardPage {

    /**
     * Passed to the superclass as the page name.
     */
    private static final String NAME = "WR8ExportComponentWizardPage2"; //$NON-NLS-1$

    private final WR8ExportComponentWizardContext wizardContext;

    private CheckboxTreeViewer projectsViewer;

    private Text nameTextField;

    private DirectoryFieldEditor dirEditor;

    /**
     * Dialog-settings key whose stored value, if settings exist, fills in the export directory in
     * createControl.
     */
    private static final String SOURCE_DIR = "SOURCE_DIR"; //$NON-NLS-1$

    /**
     * With a null base filter, the commons-io helpers accept every entry except directories named
     * CVS and .svn; used for every level below the project's top level.
     */
    private static final FileFilter FILE_FILTER = FileFilterUtils.makeCVSAware(FileFilterUtils
            .makeSVNAware(null));

    /** Top-level project filter that hides plugin metadata, build output and hidden files. */
    private final static FileFilter FILTER = FileFilterUtils.makeCVSAware(FileFilterUtils
            .makeSVNAware(new IOFileFilter() {
                // Rejects plugin metadata, build output, dot-prefixed entries and the Components
                // and ValidationRules folders by exact name, so those entries never appear
                // directly under the project node.
                public boolean accept(File file) {
                    String name = file.getName();
                    if (name.equals("plugin.xml")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.equals("bin")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.equals("build.properties")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.equals("META-INF")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.startsWith(".")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.equals("Components")) { //$NON-NLS-1$
                        return false;
                    }
                    if (name.equals("ValidationRules")) { //$NON-NLS-1$
                        return false;
                    }
                    return true;
                }

                // The two-argument form delegates to the single-file form so that both ways of
                // filtering give the same result.
                public boolean accept(File dir,
                        String name) {
                    return accept(new File(dir, name));
                }
            }));

    /**
     * A null context fails at once with a NullPointerException, and the page starts incomplete
     * until a directory and a name are valid.
     */
    public WR8ExportResourcesWizardPage(final WR8ExportComponentWizardContext wizardContext) {
        super(NAME);

        this.wizardContext = Preconditions.checkNotNull(wizardContext);

        setTitle("Select Resources");
        setDescription("Select the files you want to export with the component.");
        setPageComplete(false);
        setErrorMessage(null);
    }

    /**
     * Builds a two-column layout: a label and the checkbox tree across the top, then the export
     * directory row, then the zip name field.
     */
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout(2, false));
        topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        gd.horizontalSpan = 2;
        Label projectLabel = new Label(topLevel, SWT.LEFT);
        projectLabel.setLayoutData(gd);
        projectLabel.setFont(topLevel.getFont());
        projectLabel.setText("Select the resources to export:");
        // SWT.CHECK puts a checkbox on every tree item, which the CheckboxTreeViewer wraps.
        Tree tree = new Tree(topLevel, SWT.CHECK | SWT.SINGLE | SWT.BORDER
                | SWT.H_SCROLL | SWT.V_SCROLL);
        projectsViewer = new CheckboxTreeViewer(tree);
        GridData data = new GridData(GridData.FILL_HORIZONTAL
                | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
        data.heightHint = 300;
        tree.setLayoutData(data);

        projectsViewer.setContentProvider(new ProjectsContentProvider(wizardContext));
        projectsViewer.setLabelProvider(new ProjectsLabelProvider(wizardContext));
        // Listeners run in the order they are added, so propagation in CheckStateListener finishes
        // before the next listener reads the checked elements; this lets files ticked only through
        // a checked folder reach the context.
        projectsViewer.addCheckStateListener(new CheckStateListener());
        projectsViewer.addCheckStateListener(new ICheckStateListener() {

            public void checkStateChanged(CheckStateChangedEvent event) {
                // getCheckedElements also returns gray-checked ancestors, but only regular
                // java.io.File entries are kept below, so projects and folders never reach the
                // context.
                IStructuredSelection selection = new StructuredSelection(projectsViewer.getCheckedElements());
                // The ticked items do not affect completion, since pageComplete looks only at the
                // directory and the name.
                if (pageComplete()) {
                    setPageComplete(true);
                } else {
                    setPageComplete(false);
                }

                List<File> selectedFiles = new ArrayList<File>();
                List<String> paths = new ArrayList<String>();
                for (Object sel : selection.toList()) {
                    if (sel instanceof File) {
                        File selFile = (File) sel;
                        if (selFile.isFile() == true) {
                            selectedFiles.add((File) sel);
                            // Path relative to the project, taken after the project location and
                            // a separator in the absolute path; e.g. "/ws/Shop/src/a/B.java" in a
                            // project located at "/ws/Shop" gives "src/a/B.java".
                            String path = StringUtils.substringAfter(selFile.getPath(), wizardContext.getProject()
                                    .getLocation().toFile().getPath()
                                    + File.separator);
                            paths.add(path);
                        }
                    }
                }

                // paths and files are filled in the same loop, so index i of each refers to the
                // same file.
                wizardContext.setPaths(paths);
                wizardContext.setFiles(selectedFiles);
                wizardContext.setName(nameTextField.getText());
            }
        });
        // Three columns because the directory field editor places a label, a text field and a
        // browse button in one row.
        Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
        GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
        dirSelectionData.horizontalSpan = 2;
        dirSelectionArea.setLayoutData(dirSelectionData);
        GridLayout dirSelectionLayout = new GridLayout();
        dirSelectionLayout.numColumns = 3;
        dirSelectionLayout.makeColumnsEqualWidth = false;
        dirSelectionLayout.marginWidth = 0;
        dirSelectionLayout.marginHeight = 0;
        dirSelectionArea.setLayout(dirSelectionLayout);
        dirEditor = new DirectoryFieldEditor("directorySelect", //$NON-NLS-1$
                "Export Directory:",
                dirSelectionArea);
        dirEditor.getTextControl(dirSelectionArea)
                .addModifyListener(new ModifyListener() {

                    // Stores the typed directory in the context on every edit, whether or not it
                    // exists, and recomputes completion.
                    public void modifyText(ModifyEvent e) {
                        if (pageComplete()) {
                            setPageComplete(true);
                        } else {
                            setPageComplete(false);
                        }

                        // Any error message stays in place while the page is still incomplete.
                        if (isPageComplete()) {
                            setErrorMessage(null);
                        }
                        wizardContext.setLocation(dirEditor.getStringValue());
                    }
                });

        Composite nameComposite = DialogUtils.createComposite(topLevel, SWT.NONE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        nameComposite.setLayoutData(gd);
        GridLayout nameLayout = new GridLayout(2, false);
        nameLayout.marginWidth = 0;
        nameLayout.marginHeight = 0;
        nameComposite.setLayout(nameLayout);

        nameTextField = DialogUtils.createStringField(nameComposite,
                "Zip File Name:");
        nameTextField.setLayoutData(gd);
        nameTextField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                // An empty name raises an error and blocks completion; a non-empty name is stored
                // and the page is marked complete only when the directory also exists.
                if (nameTextField.getText().equals("")) { //$NON-NLS-1$
                    setErrorMessage("Insert a name for the resulting zip file.");
                    setPageComplete(false);
                }

                else {
                    wizardContext.setName(nameTextField.getText());
                    setErrorMessage(null);
                    if (pageComplete()) {
                        setPageComplete(true);
                    }
                }
            }
        });

        // Restores the last export directory when the wizard provides dialog settings.
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            dirEditor.setStringValue(settings.get(SOURCE_DIR));
            setPageComplete(pageComplete());
        }
        // Whatever was computed above, the page starts incomplete and without messages; setVisible
        // or a listener works out completion again later.
        setPageComplete(false);
        setErrorMessage(null);
        setMessage(null);
        setControl(topLevel);
        // Connects the page to its help context in the workbench help system.
        PlatformUI.getWorkbench()
                .getHelpSystem()
                .setHelp(parent, "com.cyderex.ide.units.WR8ExportComponentWizardPage2"); //$NON-NLS-1$
    }

    /**
     * True only when the export directory exists and the name field is non-empty; for example, an
     * existing directory with an empty name gives false.
     */
    protected boolean pageComplete() {
        if (isValidLocation()) {
            if (!nameTextField.getText().equals("")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    /**
     * File.exists also accepts an existing regular file, and a relative path is resolved against
     * the process working directory.
     */
    private boolean isValidLocation() {
        File file = new File(dirEditor.getStringValue());
        return file.exists();
    }

    /**
     * Supplies the tree from the workspace root and then from the file system under the context's
     * project, filtering each directory as it is listed.
     */
    private static class ProjectsContentProvider extends
            WorkbenchContentProvider {

        private final WR8ExportComponentWizardContext wizardContext;

        public ProjectsContentProvider(final WR8ExportComponentWizardContext wizardContext) {
            this.wizardContext = Preconditions.checkNotNull(wizardContext);
        }

        /**
         * Root children are projects with the context's project nature whose own child list is
         * non-empty. That list is empty for every project except the context's project, so at most
         * that one project appears. A null project type gives an empty root.
         */
        @SuppressWarnings("deprecation")
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof IWorkspaceRoot) {
                List<IProject> wsProjects = Lists.newArrayList();
                ComponentsProjectType componentsProjectType = wizardContext.getComponentsProjectType();
                if (componentsProjectType != null) {
                    for (IProject proj : Workspaces.getRoot().getProjects()) {
                        if (ProjectNatures.hasNature(proj,
                                componentsProjectType.projectNatureId) && hasChildren(proj)) {
                            wsProjects.add(proj);
                        }
                    }
                }
                return wsProjects.toArray();
            } else if (parentElement instanceof IProject) {
                IProject unitProject = (IProject) parentElement;
                if (unitProject.equals(wizardContext.getProject())) {
                    // The project's top level is filtered with FILTER and deeper levels with
                    // FILE_FILTER. A folder is kept only if it has at least one filtered entry;
                    // listFiles gives null for a non-directory or on an I/O error, and then no
                    // children are returned.
                    File[] files = unitProject.getLocation()
                            .toFile()
                            .listFiles(FILTER);
                    List<File> wsFiles = new ArrayList<File>();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile() == true) {
                                wsFiles.add(file);
                            } else if (!ArrayUtils.isEmpty(file.listFiles(FILE_FILTER))) {
                                wsFiles.add(file);
                            }
                        }
                        return wsFiles.toArray();

                    }
                }
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            } else if (parentElement instanceof File) {
                File[] files = ((File) parentElement).listFiles(FILE_FILTER);
                List<File> wsFiles = new ArrayList<File>();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() == true) {
                            wsFiles.add(file);
                        } else if (!ArrayUtils.isEmpty(file.listFiles(FILE_FILTER))) {
                            wsFiles.add(file);
                        }
                    }
                    return wsFiles.toArray();

                }
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            } else if (parentElement instanceof IFile) {
                // An IFile's location is normally a regular file, for which listFiles gives null
                // and so no children are returned.
                File[] files = ((IFile) parentElement).getLocation()
                        .toFile()
                        .listFiles(FILE_FILTER);
                List<File> wsFiles = new ArrayList<File>();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() == true) {
                            wsFiles.add(file);
                        } else if ((file.listFiles(FILE_FILTER)).length > 0) {
                            wsFiles.add(file);
                        }
                    }
                    return wsFiles.toArray();

                }
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            } else {
                return ArrayUtils.EMPTY_OBJECT_ARRAY;
            }
        }

        /**
         * Derived from getChildren, so each call lists the directory on disk again; the root-level
         * project filter relies on it.
         */
        @Override
        public boolean hasChildren(Object element) {
            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        /**
         * Supplies the upward walk used by the check listeners.
         */
        @Override
        public Object getParent(Object element) {
            if (element instanceof IResource) {
                return ((IResource) element).getParent();
            } else if (element instanceof File) {
                String path = ((File) element).getPath();
                // findMember resolves the bare file name against the workspace root, so it finds a
                // resource only when the name matches a top-level member such as a project;
                // otherwise the parent directory is returned. In that case the chain climbs the
                // file system until getParentFile gives null.
                IResource parent = ResourcesPlugin.getWorkspace()
                        .getRoot()
                        .findMember(new Path(((File) element).getName()));
                if (parent == null) {
                    File parentFile = ((File) element).getParentFile();
                    if (parentFile != null) {
                        return parentFile;
                    }
                    return null;
                } else {
                    return parent;
                }
            } else if (element instanceof IProject) {
                return null;
            } else {
                return null;
            }
        }

    }

    /**
     * Labels projects and files by their names; other elements use the default LabelProvider text.
     */
    private static class ProjectsLabelProvider extends LabelProvider {

        /**
         * One static instance shared by every label provider, used for project icons.
         */
        private static final PluginElementsLabelProvider INNER_PROVIDER = new PluginElementsLabelProvider();

        private final WR8ExportComponentWizardContext wizardContext;

        public ProjectsLabelProvider(final WR8ExportComponentWizardContext wizardContext) {
            this.wizardContext = wizardContext;
        }

        @Override
        public String getText(Object element) {
            if (element instanceof IProject) {
                return ((IProject) element).getName();
            } else if (element instanceof File) {
                return ((File) element).getName();
            } else {
                return super.getText(element);
            }
        }

        /**
         * Project icons come from the units model for the context's project type, or none when
         * that type is null. A folder named src gets the source-folder icon and other folders the
         * generic one. Files ending in .java get a class icon and other files the generic file
         * icon.
         */
        public Image getImage(Object element) {
            ISharedImages javaImages = JavaUI.getSharedImages();
            org.eclipse.ui.ISharedImages images = PlatformUI.getWorkbench()
                    .getSharedImages();
            if (element instanceof IProject) {
                ComponentsProjectType componentsProjectType = wizardContext.getComponentsProjectType();
                if (componentsProjectType != null) {
                    IUnitProject compPrj = UnitsPlugin.getUnitModel(
                            componentsProjectType).getUnitProject(
                            ((IProject) element).getName(), null);
                    return INNER_PROVIDER.getImage(compPrj);
                }
                return null;
            } else if (element instanceof File) {
                File file = (File) element;
                if (file.isDirectory()) {
                    if (file.getName().equals("src")) { //$NON-NLS-1$
                        return javaImages.getImage(org.eclipse.jdt.ui.ISharedImages.IMG_OBJS_PACKFRAG_ROOT);
                    }
                    return images.getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER);
                } else {
                    if (file.getName().endsWith(".java")) { //$NON-NLS-1$
                        return javaImages.getImage("org.eclipse.jdt.ui.classf_obj.gif"); //$NON-NLS-1$
                    }
                    return images.getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Runs the propagation under a busy cursor, because setSubtreeChecked and the parent lookups
     * list directories on disk.
     */
    private final class CheckStateListener implements
            ICheckStateListener {

        public void checkStateChanged(final CheckStateChangedEvent event) {
            BusyIndicator.showWhile(projectsViewer.getControl()
                    .getDisplay(), new Runnable() {

                public void run() {
                    projectsViewer.setChecked(event.getElement(),
                            event.getChecked());

                    // Checking or unchecking a folder applies the same state to everything the
                    // content provider returns beneath it.
                    projectsViewer.setSubtreeChecked(event.getElement(),
                            event.getChecked());
                    // On a check, every ancestor becomes gray-checked, showing that only part of
                    // its subtree may be selected.
                    if (event.getChecked()) {
                        Object parent = getContentProvider().getParent(event.getElement());
                        while (parent != null) {
                            projectsViewer.setGrayChecked(parent,
                                    event.getChecked());
                            parent = getContentProvider().getParent(parent);
                        }
                    }
                    // Snapshot taken after the graying above, so after a check every ancestor is
                    // already in it.
                    Collection<Object> grayedElements = Arrays.asList(projectsViewer.getGrayedElements());
                    updateHierarchy(getContentProvider().getParent(event.getElement()),
                            event.getChecked(), grayedElements);
                }
            });
        }
    }

    private ITreeContentProvider getContentProvider() {
        return (ITreeContentProvider) projectsViewer.getContentProvider();
    }

    /**
     * Walks from the given element up to the root, changing one ancestor per call. Non-grayed
     * ancestors simply take the new state. A grayed ancestor stays gray-checked if the event was a
     * check or one of its direct children is checked; otherwise it becomes unchecked. For example,
     * unticking the only ticked file in a gray-checked folder leaves that folder unchecked.
     */
    private void updateHierarchy(Object element,
            boolean checked,
            Collection<Object> grayedElements) {
        if (element == null) {
            return;
        }
        if (!grayedElements.contains(element)) {
            projectsViewer.setChecked(element, checked);
        } else if (hasCheckedChildren(element) || checked) {
            projectsViewer.setGrayChecked(element, true);
        } else {
            projectsViewer.setGrayChecked(element, false);
        }
        Object parent = getContentProvider().getParent(element);
        updateHierarchy(parent, checked, grayedElements);
    }

    /**
     * Looks only at direct children, listed again from disk; they match the viewer's elements
     * because File.equals compares paths.
     */
    private boolean hasCheckedChildren(final Object element) {
        Collection<Object> checkedElements = Arrays.asList(projectsViewer.getCheckedElements());
        for (Object child : getContentProvider().getChildren(element)) {
            if (checkedElements.contains(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each time the page is shown, the tree input is set again from the workspace root and
     * completion is recomputed.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            projectsViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
            ITopPluginType unitType = wizardContext.getComponentType();
            if (unitType != null) {
                // The default name is the component type's name and version joined by an
                // underscore, for example Billing and 1.0 give Billing_1.0. It replaces any name
                // typed earlier, and setting the text also fires the name field's modify listener.
                nameTextField.setText(unitType.getName() + "_"
                        + unitType.getVersion());
                wizardContext.setName(nameTextField.getText());
            }
            setPageComplete(pageComplete());
        }
    }
}
