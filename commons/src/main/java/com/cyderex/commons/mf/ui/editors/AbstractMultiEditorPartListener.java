package com.cyderex.commons.mf.ui.editors;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;

import com.cyderex.commons.mf.ui.MFUIPlugin;

/**
 * Watches a multi-page model editor and the files of its model: a change of the files outside
 * the editor is noted (visit), and handled when the editor is activated again (reload, or reopen
 * when the file moved).
 */
public abstract class AbstractMultiEditorPartListener
		implements IPartListener2, IResourceChangeListener, IResourceDeltaVisitor {

	protected final IMFEditorPart editor;

	protected IFile editorFile;

	protected IPath editorFilePath;

	protected IProject project;

	private IPath newEditorFilePath;

	private boolean editorFileRemoved;

	private final Set<IFile> elementsToRefresh = new LinkedHashSet<IFile>();

	/** When the editor last read, wrote or reported its files: a file written later was changed by another. */
	private long editorFilesTime = System.currentTimeMillis();

	public AbstractMultiEditorPartListener(MFMultiEditor editor) {
		this.editor = editor;
		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput) {
			editorFile = ((IFileEditorInput) input).getFile();
			editorFilePath = editorFile.getFullPath();
			project = editorFile.getProject();
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	public MFMultiEditor getMultiEditor() {
		return (MFMultiEditor) editor;
	}

	/** Forgets that the model's file changed outside the editor. */
	protected void resetFileChanged() {
		getMultiEditor().resetFileChanged();
	}

	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getDelta() == null) {
			return;
		}
		try {
			event.getDelta().accept(this);
		} catch (CoreException e) {
			MFUIPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	/** Notes content changes, moves and removals of the editor's file. */
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource resource = delta.getResource();
		if (resource.getType() == IResource.PROJECT && !resource.equals(project)) {
			return false;
		}
		if (resource instanceof IFile && resource.equals(editorFile)) {
			if (delta.getKind() == IResourceDelta.REMOVED) {
				synchronized (this) {
					setNewEditorFilePath(editorFilePath, delta);
					editorFileRemoved = newEditorFilePath == null;
				}
			} else if ((delta.getFlags() & IResourceDelta.CONTENT) != 0) {
				addElementToRefresh((IFile) resource);
			}
		}
		return true;
	}

	/** Remembers where the file went when the delta is a move. */
	protected synchronized void setNewEditorFilePath(IPath oldPath, IResourceDelta delta) {
		if ((delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
			newEditorFilePath = delta.getMovedToPath();
		}
	}

	public synchronized IPath getNewEditorFilePath() {
		return newEditorFilePath;
	}

	protected synchronized void addElementToRefresh(IFile file) {
		elementsToRefresh.add(file);
	}

	protected synchronized void addElementToRefresh(Set<IFile> files) {
		elementsToRefresh.addAll(files);
	}

	/**
	 * Whether the model's files changed on disk since the last check (clears the notes): the editor's file is noted
	 * (any change of its project notes it) and one of the noted files was written after the editor wrote its own.
	 */
	protected synchronized boolean editorFileChanged() {
		boolean changed = false;
		if (editorFile != null && elementsToRefresh.contains(editorFile)) {
			for (IFile file : elementsToRefresh) {
				changed |= file.getLocalTimeStamp() > editorFilesTime;
			}
			elementsToRefresh.clear();
		}
		if (changed) {
			editorFilesTime = System.currentTimeMillis();
			getMultiEditor().setFileChanged();
		}
		return changed;
	}

	/** Forgets the files that the editor itself wrote. */
	protected synchronized void refreshChangedResources(Set<IFile> changedResources, boolean saved) {
		elementsToRefresh.removeAll(changedResources);
		if (saved) {
			editorFilesTime = System.currentTimeMillis();
			getMultiEditor().resetFileChanged();
		}
	}

	/** Handles a moved or removed model file; true when the editor was reopened or closed. */
	protected boolean handleProjectEditorActivated() {
		IPath path;
		boolean removed = false;
		synchronized (this) {
			path = newEditorFilePath;
			newEditorFilePath = null;
			if (path == null) {
				removed = editorFileRemoved;
				editorFileRemoved = false;
			}
		}
		if (path != null) {
			return MFEditorHelper.reopenEditor(editor, "Model File Moved",
					"The model file has been moved to " + path + ".\nDo you want to reopen it?", path);
		}
		if (removed) {
			editor.getSite().getPage().closeEditor(editor, false);
			return true;
		}
		return false;
	}

	/** Offers to reload the editor from its changed file. */
	protected boolean handleProjectFileChanged(String message) {
		getMultiEditor().resetFileChanged();
		return MFEditorHelper.reopenEditor(editor, "File Changed", message, editorFilePath);
	}

	/** Called when the editor starts opening the project. */
	public void opening(IProject project) {
	}

	public void activeGraphEditorChanged(MFGraphEditor graphEditor) {
	}

	protected void handleAboutToSave(IProject project) {
	}

	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		refreshChangedResources(changedResources, true);
	}

	protected void handleRefreshProjects(Set<IProject> projectsToRefresh) {
	}

	public void partActivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == editor) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	/** Opening the editor brings up the Outline view when this answers true. */
	public boolean enableOutlineAutoShowing() {
		return false;
	}

	public void partOpened(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == editor && enableOutlineAutoShowing()) {
			try {
				editor.getSite().getPage().showView(IPageLayout.ID_OUTLINE, null, IWorkbenchPage.VIEW_VISIBLE);
			} catch (PartInitException e) {
				MFUIPlugin.getDefault().getLog().log(e.getStatus());
			}
		}
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
