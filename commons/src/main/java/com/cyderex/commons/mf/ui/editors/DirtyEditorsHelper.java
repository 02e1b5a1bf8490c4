package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Finds and saves the open editors with unsaved changes of given workspace files.
 */
public final class DirtyEditorsHelper {

	private DirtyEditorsHelper() {
	}

	public static boolean isDirty(IFile file) {
		return !findDirtyEditors(java.util.Collections.singleton(file)).isEmpty();
	}

	/**
	 * Saves, in the UI thread, each dirty editor open on one of the files.
	 */
	public static void saveDirtyEditors(Collection<IFile> files) {
		final List<IEditorPart> editors = findDirtyEditors(files);
		if (editors.isEmpty()) {
			return;
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				for (IEditorPart editor : editors) {
					editor.doSave(new NullProgressMonitor());
				}
			}
		});
	}

	private static List<IEditorPart> findDirtyEditors(Collection<IFile> files) {
		List<IEditorPart> result = new ArrayList<IEditorPart>();
		if (!PlatformUI.isWorkbenchRunning()) {
			return result;
		}
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					if (!reference.isDirty()) {
						continue;
					}
					try {
						IFile file = reference.getEditorInput().getAdapter(IFile.class);
						if (file != null && files.contains(file)) {
							IEditorPart editor = reference.getEditor(true);
							if (editor != null) {
								result.add(editor);
							}
						}
					} catch (PartInitException e) {
						// an editor that can't be restored has nothing to save
					}
				}
			}
		}
		return result;
	}
}
