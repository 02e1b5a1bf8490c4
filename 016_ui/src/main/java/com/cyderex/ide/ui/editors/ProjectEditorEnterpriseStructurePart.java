/*
 * Shows, as a flat tree, the sub-projects that the enterprise project's model lists, and keeps
 * them in step with the model. refreshControl builds a Content from the model's root and resets
 * the viewer only when it differs from the previous one. The children of each Content are computed
 * once and cached, so a fresh Content is what makes new accessibility show. A sub-project that is
 * not accessible appears as a _FixSubProjectReference; double-clicking it offers the
 * CandidateProjects and hands the choice to ReconnectSubProjectExecutor, after which the part
 * refreshes. Selecting projects also sets, for the editor's Delete action, the SubProject elements
 * that name them.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The "Enterprise Project Structure" part of the project overview page: the model projects that
 * compose the enterprise project (its SubProject elements). A sub-project missing from the
 * workspace is shown as such; double-clicking it lets the user reconnect the enterprise project to
 * another project of the same nature.
 */
final class ProjectEditorEnterpriseStructurePart extends AbstractProjectEditorSubPart {

	/**
	 * Only projects with this nature get a tree input in refreshControl; other projects leave the
	 * tree as it is.
	 */
	private static final String ENTERPRISE_NATURE = "com.cyderex.ide.EnterpriseNature";

	private TreeViewer fTreeViewer;
	/**
	 * Null until the first refresh of an enterprise project. It is compared with each new Content,
	 * and it is the parent of every tree element.
	 */
	private Content fInput;

	ProjectEditorEnterpriseStructurePart(ProjectEditorMainPagePart mainPart, String title, String description) {
		super(mainPart, title, description);
	}

	/** The tree input: the sub-projects of the enterprise project, as its model lists them. */
	static final class Content {
		final IProject mainProject;
		final List<IProject> subProjects = Lists.newArrayList();
		/**
		 * Parallel to subProjects: index i holds the nature id of the SubProject that gave
		 * subProjects[i].
		 */
		final List<String> natureIds = Lists.newArrayList();
		/**
		 * Whatever ContentCacheLoader yields for a parent is kept for the life of this Content.
		 */
		private final LoadingCache<Object, Object[]> children = CacheBuilder.newBuilder().build(new ContentCacheLoader(this));

		Content(IWebProject webProject, IProject mainProject) {
			this.mainProject = mainProject;
			for (ISubProject subProject : webProject.getSubProjectList()) {
				String name = subProject.valueOf("@name");
				// SubProjects without a name, and those naming the enterprise project itself, are
				// left out.
				if (name.length() == 0 || name.equals(mainProject.getName())) {
					continue;
				}
				// getProject returns a handle even when no such project exists, so missing
				// sub-projects are still listed.
				subProjects.add(Workspaces.getRoot().getProject(name));
				natureIds.add(subProject.valueOf("@natureId"));
			}
		}

		/** The sub-projects of the input: the existing ones as projects, the missing ones as fix references. */
		Object[] computeChildren(Object parent) {
			// Only the input itself has children, which keeps the tree one level deep.
			if (parent != this) {
				return new Object[0];
			}
			List<Object> result = Lists.newArrayList();
			for (int i = 0; i < subProjects.size(); i++) {
				IProject project = subProjects.get(i);
				// For example, sub-projects [A, B] with B closed or absent give [A, B (missing)];
				// the nature id goes along so the candidates can be filtered by it.
				result.add(project.isAccessible() ? project : new _FixSubProjectReference(this, project, natureIds.get(i)));
			}
			return result.toArray();
		}

		Object[] getChildren(Object parent) {
			return children.getUnchecked(parent);
		}

		/**
		 * Nature ids are compared as well, so a change of nature alone also resets the input;
		 * hashCode leaves them out, which still gives equal objects equal hashes.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof Content)) {
				return false;
			}
			Content other = (Content) obj;
			return Objects.equal(mainProject, other.mainProject) && subProjects.equals(other.subProjects)
					&& natureIds.equals(other.natureIds);
		}

		public int hashCode() {
			return Objects.hashCode(mainProject, subProjects);
		}
	}

	/** A sub-project that the workspace does not hold. */
	static final class _FixSubProjectReference {
		/**
		 * The input is kept so the candidates can exclude the projects already referenced.
		 */
		final Content fInput;
		final IProject fMissingProject;
		final String fNatureId;

		_FixSubProjectReference(Content input, IProject missingProject, String natureId) {
			fInput = input;
			fMissingProject = missingProject;
			fNatureId = natureId;
		}

		public String toString() {
			return fMissingProject.getName() + " (missing)";
		}
	}

	/** The workspace projects that may replace a missing sub-project: open, of its nature, not yet sub-projects. */
	static final class CandidateProjects {
		final String natureId;
		final List<IProject> projects = Lists.newArrayList();

		CandidateProjects(_FixSubProjectReference reference) {
			natureId = reference.fNatureId;
			for (IProject project : Workspaces.getRoot().getProjects()) {
				// A candidate is open, has the missing project's nature, and is neither the
				// enterprise project nor one of its current sub-projects. This way no project can
				// end up referenced twice.
				if (project.isAccessible() && ProjectNatures.hasNature(project, natureId)
						&& !reference.fInput.subProjects.contains(project) && !project.equals(reference.fInput.mainProject)) {
					projects.add(project);
				}
			}
			Collections.sort(projects, new ProjectNameComparator(reference));
		}
	}

	/**
	 * In the enterprise project's model, the SubProject naming the missing project (with that nature)
	 * now names the chosen project. The model is the one the editor shows: saving it keeps the change.
	 */
	static void reconnectSubProject(@Nonnull IProject mainProject, @Nonnull IProject missingProject,
			@Nonnull IProject chosenProject, String natureId) {
		// The model is read from Model.wr at the project root; with no model, checkNotNull throws
		// a NullPointerException naming the project.
		IMFRootElement rootElement = MFPlugin.getDefault().getModel(mainProject.getFile("Model.wr"));
		Preconditions.checkNotNull(rootElement, "Missing model of %s", mainProject.getName());
		for (IMFElement element : ((IWebProject) rootElement).getSubProjectList()) {
			// Only the first SubProject whose name matches changes; a null nature id matches any
			// nature.
			if (missingProject.getName().equals(element.valueOf("@name"))
					&& (natureId == null || natureId.equals(element.valueOf("@natureId")))) {
				new SetAttributeMFOperation(element, "name", chosenProject.getName(), rootElement).execute();
				return;
			}
		}
		// Reached when no SubProject names the missing project with that nature.
		throw new IllegalStateException("Missing SubProject " + missingProject.getName() + " in " + mainProject.getName());
	}

	@Override
	Control doCreateControl(Composite parent) {
		fTreeViewer = new TreeViewer(parent);
		fTreeViewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object inputElement) {
				// The top-level elements are the cached children of the input.
				return ((Content) inputElement).getChildren(inputElement);
			}

			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}

			public Object getParent(Object element) {
				return fInput;
			}

			public boolean hasChildren(Object element) {
				return false;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		fTreeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Fix references have no IProject label, so their toString gives the text, such as
				// "B (missing)".
				return element instanceof IProject ? EXPLORER_LABEL_PROVIDER.getText(element) : String.valueOf(element);
			}

			@Override
			public Image getImage(Object element) {
				return element instanceof IProject ? EXPLORER_LABEL_PROVIDER.getImage(element) : null;
			}
		});
		fTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Only the first selected element counts, and only a fix reference reacts.
				Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (selected instanceof _FixSubProjectReference) {
					fixSubProjectReference((_FixSubProjectReference) selected);
				}
			}
		});
		// the sub-projects selected are what the editor's Delete (its key, the Edit menu) deletes
		fTreeViewer.addSelectionChangedListener(event -> {
			// A SubProject is picked when the handle for its name is selected. Fix references are
			// not IProjects, so missing sub-projects never reach Delete this way.
			List<ISubProject> selected = Lists.newArrayList();
			for (ISubProject subProject : ((IWebProject) getGraphEditorElement().getRootElement()).getSubProjectList()) {
				if (((IStructuredSelection) event.getSelection()).toList().contains(Workspaces.getRoot().getProject(subProject.valueOf("@name")))) {
					selected.add(subProject);
				}
			}
			((ConfirmDeleteAction) getMainPart().getGraphEditor().getMultiEditor().getActionRegistry().getAction(ActionFactory.DELETE.getId()))
					.setSelection(new StructuredSelection(selected));
		});
		return fTreeViewer.getControl();
	}

	private void fixSubProjectReference(_FixSubProjectReference reference) {
		// Candidates are gathered when the dialog opens and then passed to the executor along with
		// the choice.
		CandidateProjects candidates = new CandidateProjects(reference);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(fTreeViewer.getControl().getShell(),
				new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((IProject) element).getName();
					}
				});
		dialog.setTitle("Reconnect Sub-Project");
		dialog.setMessage("Choose the project replacing the missing " + reference.fMissingProject.getName() + ":");
		dialog.setElements(candidates.projects.toArray());
		// Cancel, or OK with nothing chosen, leaves the model untouched.
		if (dialog.open() != Window.OK || dialog.getFirstResult() == null) {
			return;
		}
		new ReconnectSubProjectExecutor(reference, (IProject) dialog.getFirstResult(), candidates).execute();
		// Rebuilds the input from the model, so the reconnected project replaces the missing
		// entry.
		refreshControl();
	}

	/** The project editor's Add actions for the enterprise project (its model's root): Add WebModel Project, Add Module Project... */
	@Override
	protected void buildContextMenu(IMenuManager manager) {
		// Add actions always work on the model's root, whatever the tree selection is.
		StructuredSelection root = new StructuredSelection(getGraphEditorElement().getRootElement());
		for (MFContextMenuActionInfo info : getMainPart().getGraphEditor().getTreeContextMenuActions()) {
			// The selection is set before isEnabled so that enablement is judged for the root.
			if (IWorkbenchActionConstants.GROUP_ADD.equals(info.groupId) && info.action instanceof LazySelectionAction) {
				((LazySelectionAction) info.action).setSelection(root);
				if (info.action.isEnabled()) {
					manager.add(info.action);
				}
			}
		}
	}

	@Override
	boolean isAffected(@Nonnull MFElementChangedEvent event) {
		// Only changes to SubProject elements trigger a refresh of this part.
		return !event.getDeltas(ISubProject.class).isEmpty();
	}

	@Override
	void refreshControl() {
		IProject project = getMainPart().getProject();
		if (!ProjectNatures.hasNature(project, ENTERPRISE_NATURE)) {
			return;
		}
		Content newInput = new Content((IWebProject) getGraphEditorElement().getRootElement(), project);
		// An equal input is not set again, so the viewer keeps its items and selection.
		if (fInput != null && fInput.equals(newInput)) {
			return;
		}
		fInput = newInput;
		fTreeViewer.setInput(fInput);
	}

	@Override
	boolean hasButtonsPanel() {
		return false;
	}

	@Override
	void doDispose() {
	}
}
