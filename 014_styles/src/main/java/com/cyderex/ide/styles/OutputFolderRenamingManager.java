/*
 * Watches workspace post-change events and, when a folder directly under a project with a style
 * nature is moved, rewrites the matching OutputFolder path attributes in that project's layout
 * XML. The listener walks the resource delta, going down only through the workspace root and
 * style-natured projects, and records the folder added by the move and the folder removed by it.
 * When both are found, the rewrite runs on a new thread. The constructor registers the listener,
 * and dispose must be called with the same workspace to remove it.
 */
package com.cyderex.ide.styles;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;

import java.io.IOException;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Keeps the <tt>OutputFolder</tt> paths of the layout XML in sync when a
 * first-level folder of a style project is renamed.
 */
final class OutputFolderRenamingManager {

    /**
     * Created once per manager so that dispose removes the same instance the constructor added.
     */
    private final IResourceChangeListener listener = new IResourceChangeListener() {
	public void resourceChanged(IResourceChangeEvent event) {
	    IResourceDelta eventDelta = event.getDelta();
	    if (eventDelta == null) {
		return;
	    }

	    try {
		// One-element arrays let the anonymous visitor hand results back. If several folders move
		// in one event, only the last visited of each kind is kept.
		final IFolder[] newFolder = new IFolder[1];
		final IFolder[] oldFolder = new IFolder[1];

		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
		    public boolean visit(IResourceDelta delta)
			    throws CoreException {
			try {
			    if (delta == null) {
				return true;
			    }
			    IResource resource = delta.getResource();
			    if (resource instanceof IWorkspaceRoot) {
				return true;
			    }
			    if (resource instanceof IProject) {
				IProject project = (IProject) resource;
				// Only projects that report a non-empty style nature are walked into. All other
				// projects are skipped with their whole subtree.
				if (!Strings.isNullOrEmpty(StylesPlugin
					.getStyleProjecNature(project))) {
				    return true;
				}
				return false;
			    }
			    // Returning false for every folder stops the walk below the project's direct
			    // children, so only first-level folders are ever seen.
			    if (!(resource instanceof IFolder)) {
				return false;
			    }
			    IFolder folder = (IFolder) resource;
			    int flags = delta.getFlags();
			    int kind = delta.getKind();

			    // A rename appears as two deltas: ADDED with MOVED_FROM for the new name, and
			    // REMOVED with MOVED_TO for the old name.
			    if ((kind & IResourceDelta.ADDED) != 0
				    && (flags & IResourceDelta.MOVED_FROM) != 0) {
				newFolder[0] = folder;
			    } else if ((kind & IResourceDelta.REMOVED) != 0
				    && (flags & IResourceDelta.MOVED_TO) != 0) {
				oldFolder[0] = folder;
			    }
			    return false;
			} catch (Throwable e) {
			    Logs.logError(e, null);
			    return false;
			}
		    }
		};
		eventDelta.accept(visitor);

		// Nothing happens unless both halves of a move turned up in this event.
		if (newFolder[0] == null || oldFolder[0] == null) {
		    return;
		}
		final Throwable[] exceptions = new Throwable[1];
		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
			try {
			    notifyRenamedFirstLevelStyleFolder(newFolder[0],
				    oldFolder[0]);
			} catch (Throwable exception) {
			    exceptions[0] = exception;
			    Logs.logError(exception, null);
			}
		    }
		};
		// The listener returns without waiting for this thread to finish.
		new Thread(runnable).start();
		if (exceptions[0] != null) {
		    Throwables.propagateIfPossible(exceptions[0]);
		}
	    } catch (Throwable e) {
		Logs.logError(e, null);
	    }
	}
    };

    /**
     * Constructor.
     * 
     */
    public OutputFolderRenamingManager(IWorkspace workspace) {
	workspace.addResourceChangeListener(listener,
		IResourceChangeEvent.POST_CHANGE);
    }

    void dispose(IWorkspace workspace) {
	workspace.removeResourceChangeListener(listener);
    }

    /**
     * Requires both folders to be in the same style-natured project. It reads that project's
     * layout XML and gives the first OutputFolder whose path equals the old folder name the new
     * name. Later entries with that path are detached, and the file is written only when something
     * changed. Example: paths a, old, old, renamed from old to new, become a, new.
     */
    private void notifyRenamedFirstLevelStyleFolder(IFolder newFolder,
	    IFolder oldFolder) throws DocumentException, CoreException,
	    IOException {
	IProject project = newFolder.getProject();
	String natureId = StylesPlugin.getStyleProjecNature(project);
	Preconditions.checkState(!Strings.isNullOrEmpty(natureId));
	Preconditions.checkState(project.equals(oldFolder.getProject()));
	String newFolderName = newFolder.getName();
	String oldFolderName = oldFolder.getName();
	IStyleProject styleProject = StylesPlugin.getStyleModel()
		.getStyleProject(project.getName(), natureId, null);
	LayoutXMLPersister.LayoutXMLDocument layoutXMLDocument = LayoutXMLPersister
		.readDocument(styleProject);
	// A read-only layout document cannot be written back, so this fails the state check before
	// anything is edited.
	Preconditions.checkState(!layoutXMLDocument.readOnly);
	boolean changed = false;
	for (Iterator<?> iterator = Elements
		.elements(layoutXMLDocument.document.getRootElement(),
			"OutputFolder").iterator(); iterator.hasNext();) {
	    Element e = (Element) iterator.next();
	    if (!oldFolderName.equals(e.attributeValue("path"))) {
		continue;
	    }
	    // Dropping duplicates keeps exactly one entry that points at the new name.
	    if (changed) {
		e.detach();
	    } else {
		e.addAttribute("path", newFolderName);
		changed = true;
	    }
	}
	if (changed) {
	    LayoutXMLPersister.writeDocument(styleProject,
		    layoutXMLDocument.document, new NullProgressMonitor());
	}
    }

}
