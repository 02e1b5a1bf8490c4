/*
 * Lists the projects from a supplier in a sorted single-selection table and keeps the chosen one
 * in project, which also decides whether the page is complete. project starts from the first
 * element of the given selection. Each table selection replaces it, as does a project the creation
 * callable returns, and refreshProjects clears it when the supplier's current list lacks it.
 * refreshProjects runs when the control is made and again each time the page becomes visible, so
 * the list follows projects created or removed meanwhile.
 */
package com.cyderex.commons.eclipse.ui.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.model.WorkbenchLabelProvider;

import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.google.common.base.Supplier;

/**
 * Lets the user pick one project from those the supplier gives (asked again each time the page
 * is shown). The project of the initial selection is preselected; an optional link creates a
 * new project and selects it. The page is complete when a project is selected.
 */
public class SelectProjectWizardPage extends CommonWizardPage {

	private final IStructuredSelection selection;
	private final Supplier<List<IProject>> projectsSupplier;
	private final ILabelProvider labelProvider;
	private final String message;
	private final Callable<IProject> creationCallable;
	private final Image creationImage;
	private final String creationText;
	private TableViewer viewer;
	private IProject project;

	protected SelectProjectWizardPage(Builder builder) {
		super(SelectProjectWizardPage.class.getName());
		this.selection = builder.selection;
		this.projectsSupplier = builder.projectsSupplier;
		// With no label provider given, the workbench label provider is used.
		this.labelProvider = builder.labelProvider != null ? builder.labelProvider : new WorkbenchLabelProvider();
		this.message = builder.message;
		this.creationCallable = builder.creationCallable;
		this.creationImage = builder.creationImage;
		this.creationText = builder.creationText;
		setTitle(builder.title);
		setDescription(builder.description);
		// Only a project as the first selected element is taken; any other element, or an empty or
		// null selection, leaves no project and the page incomplete until the user chooses.
		Object first = selection != null ? selection.getFirstElement() : null;
		this.project = first instanceof IProject ? (IProject) first : null;
		setPageComplete(project != null);
	}

	/** The selected project, or null. */
	public IProject getProject() {
		return project;
	}

	@Override
	protected Control doCreateControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(area);
		if (message != null) {
			Label label = new Label(area, SWT.WRAP);
			label.setText(message);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
		}
		viewer = new TableViewer(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		// A plain ViewerComparator sorts the rows by their label text.
		viewer.setComparator(new ViewerComparator());
		GridDataFactory.fillDefaults().grab(true, true).hint(Dialogs.defaultSize(viewer)).applyTo(viewer.getControl());
		// getSingleElement returns null unless exactly one element is selected, so an emptied
		// selection clears project and marks the page incomplete.
		viewer.addSelectionChangedListener(event -> {
			Object element = Selections.getSingleElement(event.getSelection());
			project = element instanceof IProject ? (IProject) element : null;
			setPageComplete(project != null);
		});
		if (creationCallable != null) {
			ImageHyperlink link = new ImageHyperlink(area, SWT.NONE);
			link.setText(creationText != null ? creationText : "Create a new project...");
			link.setImage(creationImage);
			link.setUnderlined(true);
			link.setBackground(area.getBackground());
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					createProject();
				}
			});
		}
		refreshProjects();
		return area;
	}

	private void createProject() {
		try {
			// A null result leaves the list and selection unchanged; any exception is shown in an
			// error dialog instead of leaving the hyperlink listener.
			IProject created = creationCallable.call();
			if (created != null) {
				// Setting project before refreshing makes refreshProjects select the new project,
				// but only if the supplier's list already includes it; otherwise project is reset
				// to null.
				project = created;
				refreshProjects();
			}
		} catch (Exception e) {
			new ErrorDialogBuilder().shell(getShell()).title("Error").message("An error occurred creating the project")
					.exception(e).build().open();
		}
	}

	private void refreshProjects() {
		// A copy is what the viewer gets, so the supplier's own list is not handed to the table;
		// with no supplier the table is empty.
		List<IProject> projects = new ArrayList<IProject>(
				projectsSupplier != null ? projectsSupplier.get() : new ArrayList<IProject>());
		// A kept choice that the supplier no longer lists is dropped, so the page can't stay
		// complete with a project that is gone.
		if (project != null && !projects.contains(project)) {
			project = null;
		}
		viewer.setInput(projects);
		if (project != null) {
			// Selecting it also reaches the selection listener above, which sets project to the
			// same value; true scrolls the row into view.
			viewer.setSelection(new StructuredSelection(project), true);
		}
		setPageComplete(project != null);
	}

	@Override
	public void setVisible(boolean visible) {
		// viewer is null until doCreateControl has run, so a visibility change before then has no
		// table to refresh.
		if (visible && viewer != null) {
			refreshProjects();
		}
		super.setVisible(visible);
	}

	/**
	 * Every setting is optional: a missing supplier gives an empty table, and a missing creation
	 * callable gives no link.
	 */
	public static class Builder {
		private IStructuredSelection selection;
		private Supplier<List<IProject>> projectsSupplier;
		private ILabelProvider labelProvider;
		private String title;
		private String description;
		private String message;
		private Callable<IProject> creationCallable;
		private Image creationImage;
		private String creationText;

		public Builder selection(IStructuredSelection selection) {
			this.selection = selection;
			return this;
		}

		public Builder projectsSupplier(Supplier<List<IProject>> projectsSupplier) {
			this.projectsSupplier = projectsSupplier;
			return this;
		}

		public Builder labelProvider(ILabelProvider labelProvider) {
			this.labelProvider = labelProvider;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		/** A link that runs the callable to create a project, which is then selected. */
		public Builder creationLink(Callable<IProject> callable, Image image, String text) {
			// The link appears only when the callable is non-null; a null text falls back to a
			// default link text.
			this.creationCallable = callable;
			this.creationImage = image;
			this.creationText = text;
			return this;
		}

		public SelectProjectWizardPage build() {
			return new SelectProjectWizardPage(this);
		}
	}
}
