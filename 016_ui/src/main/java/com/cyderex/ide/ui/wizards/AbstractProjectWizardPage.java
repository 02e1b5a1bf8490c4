/*
 * Base wizard page that shows the workspace projects accepted by a subclass filter in a sorted,
 * headerless table and tracks the one project the user picks. The table selection and the
 * selectedProject field are kept in step both ways: picking a row sets the field, and setting the
 * field selects the row. Subclasses react through overridable hooks for a changed project, a
 * double click and an extra panel added under the table.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

abstract class AbstractProjectWizardPage extends WizardPage {
	private String description;
	private IProject selectedProject;
	private TableViewer tableViewer;

	/**
	 * The page starts incomplete, and nothing here ever marks it complete, so subclasses must call
	 * setPageComplete. A null description becomes empty so the label never gets null text.
	 */
	public AbstractProjectWizardPage(String title, String message, String description) {
		super(title, null, null);
		setTitle(title);
		setMessage(message);
		this.description = Strings.nullToEmpty(description);
		setPageComplete(false);
	}

	@Override public final void createControl(Composite parent) {
		setControl(doCreateControl(parent));
	}

	public final void setSelectedProject(IProject selectedProject) {
		final IProject oldSelectedProject = getSelectedProject();
		this.selectedProject = selectedProject;
		// Work happens only on a real change, which also ends the loop between the table listener
		// and this method: selecting the row fires selectionChanged, which calls back here with
		// the same project and stops.
		if (!Objects.equal(oldSelectedProject, getSelectedProject())) {
			try {
				notifySelecteProjectChanged(getSelectedProject());
			} catch (final Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
				                                                                    .getBundle());
			}
			updateTableSelection();
		}
	}

	protected void notifySelecteProjectChanged(IProject selectedProject) {
	}

	private void updateTableSelection() {
		// The field can be set before createControl has built the table, or after the table is
		// disposed. The value is kept either way and applied when the table is created.
		if (tableViewer == null || tableViewer.getTable() == null || tableViewer.getTable()
		                                                                        .isDisposed())
			return;
		// The true argument scrolls the row into view; a null project clears the selection.
		tableViewer.setSelection(getSelectedProject() != null ? new StructuredSelection(getSelectedProject()) : StructuredSelection.EMPTY,
		                         true);
	}

	private final IProject getSelectedProject() {
		return selectedProject;
	}

	/**
	 * Filter deciding which workspace projects appear in the table.
	 */
	abstract boolean isAvailable(IProject project);

	private Control doCreateControl(Composite parent) {
		final Composite panel = new Composite(parent, NONE);
		panel.setFont(panel.getParent()
		                   .getFont());
		GridDataFactory.fillDefaults()
		               .grab(true, true)
		               .applyTo(panel);
		GridLayoutFactory.swtDefaults()
		                 .applyTo(panel);
		final Label label = new Label(panel, NONE);
		label.setText(description);
		GridDataFactory.fillDefaults()
		               .grab(true, false)
		               .applyTo(label);
		tableViewer = new TableViewer(panel, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final Table table = tableViewer.getTable();
		GridDataFactory.fillDefaults()
		               .grab(true, true)
		               .applyTo(table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		tableViewer.setLabelProvider(new WorkbenchLabelProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Sorts rows by their label text.
		tableViewer.setComparator(new ViewerComparator());
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent event) {
				final Object obj = ((StructuredSelection)tableViewer.getSelection()).getFirstElement();
				// An empty selection, or any element other than a project, counts as no project.
				final IProject prj = obj instanceof IProject ? (IProject)obj : null;
				setSelectedProject(prj);
			}
		});
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override public void doubleClick(DoubleClickEvent event) {
				try {
					mouseDoubleClickPressed();
				} catch (final Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
					                                                                    .getBundle());
				}
			}
		});
		// Input is loaded before the stored selection is applied, because a row can only be
		// selected once it exists.
		resetInput();
		updateTableSelection();
		addExtraPanel(panel);
		return panel;
	}

	/**
	 * Recomputes the project list from the workspace; valid only after createControl, as it uses
	 * the table viewer directly.
	 */
	final void resetInput() {
		final List<IProject> input = computeAvailableProjects();
		tableViewer.setInput(input);
	}

	protected void addExtraPanel(Composite parent) {
	}

	protected void mouseDoubleClickPressed() {
	}

	/**
	 * Keeps the accepted projects in the order the workspace root returns them; the viewer
	 * comparator does the sorting for display.
	 */
	private List<IProject> computeAvailableProjects() {
		final List<IProject> prjs = Lists.newArrayList();
		for (final IProject prj : Workspaces.getRoot()
		                                    .getProjects())
			if (isAvailable(prj)) {
				prjs.add(prj);
			}
		return prjs;
	}
}
