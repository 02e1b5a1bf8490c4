/*
 * Confirms updating an item to its latest version by listing, in a read-only table, the workspace
 * projects that would change. Only projects with at least one binding whose version id differs
 * from the latest version's id appear, each once, sorted by label. The dialog collects no choice;
 * callers only learn which button closed it.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.collect.Sets;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTitleAreaDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IVersion;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class UpdateDialog extends CommonTitleAreaDialog {

    /**
     * Latest version: its item's resource type names the kind of item in the title and heading,
     * and its id filters the bindings.
     */
    private IVersion lastVersion;
    private Set<IResourceBinding> bindings;

    public UpdateDialog(Shell shell, IVersion lastVersion,
            Set<IResourceBinding> bindings) {
        super(shell, new DialogConfiguration.Builder()
                .dialogTitle("Confirm Update")
                .areaTitle("Acme Add-ons")
                .areaMessage(
                        String.format("Update a %s in the local workspace",
                                Enums2.toString(lastVersion.getItem().getResourceType(),
                                        WordFormat.UNCAPITALIZED_WORDS)))
                .okCancelButtons().build());
        this.lastVersion = lastVersion;
        this.bindings = bindings;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);

        Composite content = new Composite(mainArea, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
        GridLayoutFactory.swtDefaults().applyTo(content);

        Label topLabel = new LabelBuilder()
                .text(String
                        .format("The %s will be updated in the following projects:",
                                Enums2.toString(lastVersion.getItem().getResourceType(),
                                        WordFormat.UNCAPITALIZED_WORDS))).build(
                        content);
        GridDataFactory.swtDefaults().applyTo(topLabel);

        // No check style, so the user can see but not narrow the set of projects.
        Table projectsTable = new Table(content, SWT.BORDER | SWT.H_SCROLL
                | SWT.V_SCROLL);
        TableViewer projectsViewer = new TableViewer(projectsTable);
        projectsViewer.setContentProvider(new ArrayContentProvider());
        projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
        projectsViewer.setSorter(new ViewerSorter());
        Set<IProject> projects = Sets.newHashSet();
        for (IResourceBinding binding : bindings) {
            // Bindings already on the latest version are skipped; e.g. project P bound at versions
            // 3 and 5 with latest 5 is still listed once, through the version 3 binding.
            if (binding.getVersionId() != lastVersion.getId()) {
                projects.add(binding.getMapping().getProject());
            }
        }
        projectsViewer.setInput(projects);
        GridDataFactory.fillDefaults().grab(true, true)
                .hint(Dialogs.defaultSize(projectsViewer)).applyTo(projectsTable);

        return mainArea;
    }

}
