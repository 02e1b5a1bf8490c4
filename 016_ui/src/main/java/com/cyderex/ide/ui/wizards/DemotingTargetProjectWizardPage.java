/*
 * Wizard page that shows a given set of projects in a sorted table and reports which one the user
 * picked. The page is complete only when exactly one project is selected. Each selection change,
 * and the first time the page becomes visible, recomputes completeness and passes the selected
 * project, or null, to notifySelectionChanged, an empty hook for subclasses.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

class DemotingTargetProjectWizardPage extends WizardPage {

	/**
	 * Makes the first-show refresh in setVisible run only once.
	 */
	private boolean hidden2shownDone = false;
	/**
	 * Kept as given and read only when the control is built, so later changes to the set are not
	 * shown.
	 */
	private final Set<IProject> fAvailableTargetProjects;
	private final String description;
	private TableViewer tableViewer;

	public DemotingTargetProjectWizardPage(String title, String message, String description, Set<IProject> availableTargetProjects) {
		super(title, null, null);
		setTitle(title);
		setMessage(message);
		// A null description becomes an empty label text.
		this.description = Strings.nullToEmpty(description);
		// The page stays incomplete until a single project is selected.
		setPageComplete(false);
		this.fAvailableTargetProjects = availableTargetProjects;
	}

	public final void createControl(Composite parent) {

		// We don't override [reason: this is the GUI creator, so it is final].
		setControl(doCreateControl(parent));
	}

	private Composite doCreateControl(Composite parent) {

		Composite panel = new Composite(parent, SWT.NONE);
		{
			panel.setFont(panel.getParent().getFont());
			GridDataFactory.fillDefaults()
				.grab(true, true)
				.applyTo(panel);
			GridLayoutFactory.swtDefaults()
				.applyTo(panel);
		}

		Label label = new Label(panel, SWT.NONE);
		{
			label.setText(description);
			GridDataFactory.fillDefaults()
				.grab(true, false)
				.applyTo(label);
		}

		tableViewer = new TableViewer(panel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		{
			final Table table = tableViewer.getTable();
			GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, true)
				.span(1, 1)
				.applyTo(table);
			table.setHeaderVisible(false);
			table.setLinesVisible(false);
			tableViewer.setLabelProvider(new WorkbenchLabelProvider());
			tableViewer.setContentProvider(new ArrayContentProvider());
			// The default comparator sorts rows by their label text, so display order does not
			// depend on the order of the set.
			tableViewer.setComparator(new ViewerComparator());
			tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {

					update(true);
				}
			});
			final IProject[] input = Lists.newArrayList(fAvailableTargetProjects).toArray(new IProject[0]);
			tableViewer.setInput(input);

		}

		update(false);
		return panel;
	}

	private void update(boolean updatePageComplate) {

		try {

			// Called with false, the method does nothing.
			if (updatePageComplate) {

				IProject prj = getSelectedProject();
				setPageComplete(prj != null);
				notifySelectionChanged(prj);
			}
		} catch (Throwable exception) {
			// Any throwable, including one from a subclass hook, is logged here instead of
			// propagating into the selection listener or setVisible.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Empty by default; subclasses override it to react to a choice, and it receives null when no
	 * single project is selected.
	 */
	protected void notifySelectionChanged(IProject selectedProject) {};

	/** {@inheritDoc} */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// On the first show, completeness is recomputed against whatever selection already exists.
		if (visible && !hidden2shownDone) {
			hidden2shownDone = true; // Never more
			update(true);
		}
	}

	public IProject getSelectedProject() {

		IStructuredSelection sel = Selections.toStructuredSelection(tableViewer.getSelection());

		// An empty selection, or one with more than one element, yields null, which keeps the page
		// incomplete.
		if (sel == null || sel.size() != 1) {
			return null;
		}

		// The table input holds only IProject elements, so the selected element is one of them.
		return (IProject) sel.getFirstElement();
	}
}
