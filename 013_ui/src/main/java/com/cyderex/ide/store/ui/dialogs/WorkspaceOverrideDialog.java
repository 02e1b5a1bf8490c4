/*
 * A confirmation dialog with OK and Cancel buttons that shows a wrapping description above a fully
 * expanded tree of the workspace, narrowed by a viewer filter built from the given resource set.
 * The constructor stores the description, a label provider and an immutable copy of the resources,
 * and createDialogArea later reads all three to build the tree. Help is switched off for this
 * dialog.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.dialogs.CommonTrayDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;

import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WorkspaceOverrideDialog extends CommonTrayDialog {
	private String description;
	private ILabelProvider labelProvider;
	private Set<? extends IResource> resources;

	public WorkspaceOverrideDialog(Shell shell, String description, ILabelProvider labelProvider,
			Set<? extends IResource> resources) {
		super(shell, new DialogConfiguration.Builder().dialogTitle("Confirm").okCancelButtons().build());
		this.description = description;
		// A null label provider is replaced by a WorkbenchLabelProvider, so the tree always has
		// one.
		this.labelProvider = Objects.firstNonNull(labelProvider, new WorkbenchLabelProvider());
		// Guava's copy throws NullPointerException for a null set or null elements, and later
		// changes to the caller's set do not reach the filter.
		this.resources = ImmutableSet.copyOf(resources);
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(content);

		Label topLabel = new LabelBuilder().text(description).wrap(true).build(content);	
		TreeViewer viewer = new TreeViewer(content, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		// Every level is expanded, so all listed resources are visible without clicking.
		viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		viewer.setContentProvider(new WorkbenchContentProvider());
		viewer.addFilter(Viewers.newWorkbenchViewerFilter(resources));
		viewer.setLabelProvider(labelProvider);
		// The tree starts from the workspace root, and the content provider walks down from there
		// while the filter prunes nodes.
		viewer.setInput(Workspaces.getRoot());
		// Both the tree and the label take the viewer's default width, so the wrapping description
		// never widens the dialog past the tree; the label's SWT.DEFAULT height lets it grow to as
		// many lines as the text needs.
		Point viewerDefaultSize = Dialogs.defaultSize(viewer);
		GridDataFactory.fillDefaults().grab(true, true).hint(viewerDefaultSize).applyTo(viewer.getTree());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(viewerDefaultSize.x, SWT.DEFAULT).applyTo(topLabel);

		return mainArea;
	}
}
