/*
 * Picks the editor content for a project model whose main page has no graph panel, and deletes
 * workspace projects along with sub-project elements. One main-page part is kept per graph editor
 * in a cache. The part is created the first time the no-graph work area is filled, and refresh,
 * selection changes and disposal are forwarded to it. After sub-project elements are deleted from
 * a project that has the enterprise nature, the user is asked whether the matching workspace
 * projects should be deleted too, and the standard workbench resource delete action removes them.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.QuickOutlineAction;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandlerWithCustomQuickOutline;
import com.cyderex.commons.mf.ui.editors.INonGraphEditorMainPagePart;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.DeleteResourceAction;

public class ProjectFormEditorSelectionHandler extends AbstractWebMLSelectionHandler 
		implements IMFSelectionHandlerWithCustomQuickOutline {
	
	/**
	 * Cache keyed by graph editor. Only doFillNoGraphWorkArea creates entries, through
	 * getUnchecked. Refresh, dispose and selection changes read through asMap().get, which never
	 * creates an entry, so for an editor whose work area was never filled those calls do nothing.
	 */
	private final LoadingCache<MFGraphEditor, INonGraphEditorMainPagePart> projectEditorMainPageParts = CacheBuilder.newBuilder().build(new CacheLoader<MFGraphEditor, INonGraphEditorMainPagePart>() {
		@Override
		public INonGraphEditorMainPagePart load(final MFGraphEditor graphEditor) throws Exception {
			return new ProjectEditorMainPagePart(graphEditor);
		};
	});
	
	
	@Override
	public QuickOutlineAction.IMFTreeNodeConfigProvider getQuickOutlineTreeNodeConfigProvider() {
		return ProjectEditorMainPagePart.TREE_NODE_CONFIG_PROVIDER;
	}
	
	@Override
	public IMFElement computeNewGraphEditorInputElement(final IMFElement element, final IMFElement graphModel, final IMFRootElement rootElement) {
		// The graph editor input is always the model root, whatever element was selected.
		return rootElement;
	}

	/**
	 * Returns true only when the resource delete action actually ran. Every other path returns
	 * false: a null or empty selection, no enterprise nature, no accessible project, a cancelled
	 * dialog, a disabled action or a thrown error. For example, if sub-projects "a" and "b" are
	 * selected and only "a" exists as an accessible workspace project, the question is asked once
	 * and only "a" is passed to the action.
	 */
	@Override
	public boolean performPostDeleteAction(final List<?> selectedObjects, final MFGraphEditor graphEditor) {
		try {
			if (graphEditor==null || selectedObjects==null || selectedObjects.isEmpty()) {
				return false;
			}
			// The nature check applies to the project that holds the edited model file, not to the
			// sub-projects.
			final IMFRootElement rootElement = graphEditor.getMultiEditor().getInputModel();
			final IProject project = MFPlugin.getDefault().getFile(rootElement).getProject();
			//check for enterprise nature
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
				return false;
			}
			//compute set of projects to remove
			final Collection<IProject> projects = Sets.newHashSet();
			for (final IMFElement selecteElement : SelectionHelper.getModelElements(new StructuredSelection(selectedObjects), true)) {
				// One selected element that is not a sub-project cancels the whole workspace
				// delete, even if other elements qualify.
				if (!(selecteElement instanceof ISubProject)) {
					//abort if there is at least one selected element that is not a ISubProject 
					return false;
				}
				final ISubProject subProject = (ISubProject)selecteElement;
				final String subProjectName = subProject.valueOf("@name");
				if (Strings.isNullOrEmpty(subProjectName)) {
					continue;
				}
				final IProject prj = Workspaces.getRoot().getProject(subProjectName);
				if (prj == null || !prj.isAccessible()) {
					continue;
				}
				projects.add(prj);
			}
			if (projects.isEmpty()) {
				return false;
			}
			// Nothing is removed from the workspace unless the user confirms.
			if (!MessageDialog.openQuestion(Workbenches.getActiveShell(), "Confirm Delete", "Delete project(s) from workspace (cannot be undone) ?")) {
				return false;
			}
			final DeleteResourceAction deleteAction = new DeleteResourceAction(Workbenches.getActivePart().getSite());
			// The action works on its current selection, so it is given the collected projects
			// first, and it is run only if it enables itself for them.
			deleteAction.selectionChanged(new StructuredSelection(Lists.newArrayList(projects)));
			if (deleteAction.isEnabled()) {
				deleteAction.run();
				return true;
			}
			return false;
		} catch (final Throwable exception) {
			// Any Throwable, including errors, is logged against the UI plugin bundle and reported
			// as false.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return false;
		
	}
	
	@Override
	public Boolean requiresGraphPanel(final MFGraphEditor graphEditor, final ISelection selection) {
		return false;
	}
	
	@Override
	protected void doFillNoGraphWorkArea(final Composite noGraphWorkArea, final MFGraphEditor graphEditor) {
		// The first call for an editor builds its part here; later calls reuse the cached part.
		projectEditorMainPageParts.getUnchecked(graphEditor).createControl(noGraphWorkArea);
		
	}
	
	@Override
	public void refresh(final MFGraphEditor graphEditor, final MFElementChangedEvent event) {
		final INonGraphEditorMainPagePart projectEditorMainPagePart = projectEditorMainPageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.refresh(event);
		}
		
	};
	
	@Override
	public void dispose(final MFGraphEditor graphEditor) {
		final INonGraphEditorMainPagePart projectEditorMainPagePart = projectEditorMainPageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.dispose();
		}
		// The part is disposed while it can still be looked up, and then its entry is dropped, so
		// a later fill for the same editor builds a new part.
		projectEditorMainPageParts.invalidate(graphEditor);
		super.dispose(graphEditor);
	}
	
	@Override
	protected void doNotifySelectionChanged(final MFGraphEditor graphEditor, final ISelection selection) {
		// The superclass handling runs first, and then the part, if one exists, is notified.
		super.doNotifySelectionChanged(graphEditor, selection);
		final INonGraphEditorMainPagePart projectEditorMainPagePart = projectEditorMainPageParts.asMap().get(graphEditor);
		if (projectEditorMainPagePart != null) {
			projectEditorMainPagePart.notifyMultiEditorSelectionChanged(graphEditor, selection);
		}
	}
}
