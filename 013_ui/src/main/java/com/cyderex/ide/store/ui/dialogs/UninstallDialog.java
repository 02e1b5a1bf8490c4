/*
 * Asks which workspace projects an item should be uninstalled from, listing the distinct projects
 * of the given resource bindings in a checkbox table whose rows all start checked. Components
 * projects, those with the web or mobile components nature, sort first and steer the others: while
 * every one of them is checked, all other projects are forced checked and grayed. The check
 * listener reapplies this rule and enables OK only while something is checked. On OK the checked
 * projects are captured so getCheckedProjects can return them after the dialog closes.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IfmlNature;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class UninstallDialog extends CommonTitleAreaDialog {

    /**
     * True for a project carrying either the web or the mobile components-project nature.
     */
    private static final Predicate<IProject> COMPONENTS_PROJECT_PREDICATE = Predicates
            .or(WorkspacePredicates.hasNature(IfmlNature.WEB
                    .getComponentsProjectNatureId()), WorkspacePredicates
                    .hasNature(IfmlNature.MOBILE.getComponentsProjectNatureId()));

    private IItem item;
    private Set<IResourceBinding> bindings;
    private CheckboxTableViewer projectsViewer;
    /**
     * Starts as an empty immutable set and is replaced only when OK is pressed, so after Cancel
     * callers get an empty set.
     */
    private Set<IProject> checkedProjects = ImmutableSet.of();

    public UninstallDialog(Shell shell, IItem item,
            Set<IResourceBinding> bindings) {
        super(shell, new DialogConfiguration.Builder()
                .dialogTitle("Confirm Uninstall")
                .areaTitle("Acme Add-ons")
                .areaMessage(
                        String.format("Uninstall a %s from the local workspace",
                                Enums2.toString(item.getResourceType(),
                                        WordFormat.UNCAPITALIZED_WORDS)))
                .okCancelButtons().build());
        this.item = item;
        this.bindings = bindings;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);

        Composite content = new Composite(mainArea, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
        GridLayoutFactory.swtDefaults().applyTo(content);

        String msg = null;
        // Items of these five project types get wording saying the listed projects themselves will
        // be removed; any other type is described as uninstalled from them.
        if (item.getResourceType() == IItem.ResourceType.STYLE_PROJECT
                || item.getResourceType() == IItem.ResourceType.MOBILE_STYLE_PROJECT
                || item.getResourceType() == IItem.ResourceType.WEB_PROJECT
                || item.getResourceType() == IItem.ResourceType.MOBILE_PROJECT
                || item.getResourceType() == IItem.ResourceType.BPM_PROJECT) {
            msg = "The following projects will be removed:";
        } else {
            msg = String
                    .format("The %s will be uninstalled from the following projects:",
                            Enums2.toString(item.getResourceType(),
                                    WordFormat.UNCAPITALIZED_WORDS));
        }
        Label topLabel = new LabelBuilder()
                .text(msg).build(
                        content);
        GridDataFactory.swtDefaults().applyTo(topLabel);

        Table projectsTable = new Table(content, SWT.CHECK | SWT.BORDER
                | SWT.H_SCROLL | SWT.V_SCROLL);
        projectsViewer = new CheckboxTableViewer(projectsTable);
        projectsViewer.setContentProvider(new ArrayContentProvider());
        projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
        // Category 1 puts components projects ahead of the rest (category 2); within a category
        // the sorter orders rows by label text.
        projectsViewer.setSorter(new ViewerSorter() {
            @Override
            public int category(Object element) {
                if (element instanceof IProject) {
                    return isComponentsProject(element) ? 1 : 2;
                }
                return super.category(element);
            }
        });
        // A set, so several bindings that map into one project yield a single row.
        final Set<IProject> projects = Sets.newHashSet();
        for (IResourceBinding binding : bindings) {
            projects.add(binding.getMapping().getProject());
        }
        projectsViewer.setInput(projects);
        // Every check change reapplies the forcing rule first, then enables OK only while at least
        // one row is checked.
        projectsViewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                refreshChecked(projectsViewer, projects);
                getButton(IDialogConstants.OK_ID).setEnabled(
                        projectsViewer.getCheckedElements().length > 0);
            }
        });
        // Starting fully checked means that, when any components project exists, the other rows
        // begin grayed and checked.
        projectsViewer.setAllChecked(true);
        refreshChecked(projectsViewer, projects);
        GridDataFactory.fillDefaults().grab(true, true)
                .hint(Dialogs.defaultSize(projectsViewer)).applyTo(projectsTable);

        return mainArea;
    }

    /**
     * Counts the components projects and how many are checked; when all of them are checked, and
     * there is at least one, each other row is checked and grayed, otherwise its color is reset
     * and its check left as it is. Example: with components projects A and B checked, plain
     * project C is forced on; unchecking B gives 1 of 2, so C turns normal but keeps its tick.
     * Unchecking C while it is forced fires the listener, which checks it again.
     */
    private void refreshChecked(CheckboxTableViewer projectsViewer,
            Set<IProject> projects) {
        int componentsProjectCount = 0;
        int checkedComponentsProjectCount = 0;
        for (IProject project : projects) {
            if (COMPONENTS_PROJECT_PREDICATE.apply(project)) {
                componentsProjectCount++;
                if (projectsViewer.getChecked(project)) {
                    checkedComponentsProjectCount++;
                }
            }
        }
        // when all components projects are checked, the other projects are forced checked and grayed
        boolean disable = componentsProjectCount > 0
                && checkedComponentsProjectCount == componentsProjectCount;
        for (TableItem item : projectsViewer.getTable().getItems()) {
            if (!isComponentsProject(item.getData())) {
                if (disable) {
                    item.setChecked(true);
                }
                item.setForeground(disable ? SystemColor.GRAY.get() : null);
            }
        }
    }

    /**
     * Elements for which Objects2.as yields no project count as not being components projects.
     */
    private static boolean isComponentsProject(Object element) {
        IProject project = Objects2.as(element, IProject.class);
        if (project != null) {
            return COMPONENTS_PROJECT_PREDICATE.apply(project);
        }
        return false;
    }

    public Set<IProject> getCheckedProjects() {
        return checkedProjects;
    }

    /**
     * Reads the checks before the superclass handles the button, keeping only IProject elements in
     * an immutable copy.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            List<Object> projects = Arrays
                    .asList(projectsViewer.getCheckedElements());
            checkedProjects = ImmutableSet.copyOf(Iterables.filter(projects,
                    IProject.class));
        }
        super.buttonPressed(buttonId);
    }

}
