package com.cyderex.commons.mf.ui.editors;

import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;

/** Helpers around the model editors: run a command on a model, save and reopen editors. */
public final class MFEditorHelper {

	private MFEditorHelper() {
	}

	/** Runs the command on the command stack of the element's model (so it can be undone). */
	public static void executeCommand(IMFElement element, Command command) {
		MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(element);
		if (domain != null) {
			domain.getCommandStack().execute(command);
		} else if (command.canExecute()) {
			command.execute();
		}
	}

	/** The open multi-page editor of the element's model, or null. */
	public static MFMultiEditor getMFMultiEditorFor(IMFElement element) {
		if (element == null || MFUIPlugin.getDefault() == null) {
			return null;
		}
		for (IEditorPart editor : MFUIPlugin.getDefault().getWorkingEditors(element.getRootElement())) {
			return (MFMultiEditor) editor;
		}
		return null;
	}

	/** Dialogs opened from the editors block until they are closed. */
	public static void workaroundBug8205(Window window) {
		window.setBlockOnOpen(true);
	}

	/**
	 * Saves, without asking, the dirty editors on files of the projects (all projects when null)
	 * that the filter accepts (all when null); excludeModelEditors leaves the model editors
	 * unsaved. true when none of them stays dirty. The editors are asked and saved in the UI
	 * thread, whichever thread calls (a build calls from its own).
	 */
	public static boolean saveDirtyEditors(Set<IProject> projects, boolean excludeModelEditors, Predicate fileFilter) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return true;
		}
		if (Display.getCurrent() == null) {
			boolean[] allSaved = new boolean[1];
			PlatformUI.getWorkbench().getDisplay().syncExec(
					() -> allSaved[0] = saveDirtyEditors(projects, excludeModelEditors, fileFilter));
			return allSaved[0];
		}
		boolean allSaved = true;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					IEditorPart editor = reference.getEditor(false);
					if (editor == null || !editor.isDirty()) {
						continue;
					}
					IEditorInput input = editor.getEditorInput();
					IFile file = input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
					if (file == null || (projects != null && !projects.contains(file.getProject()))
							|| (excludeModelEditors && editor instanceof MFMultiEditor)
							|| (fileFilter != null && !fileFilter.evaluate(file))) {
						continue;
					}
					page.saveEditor(editor, false);
					allSaved &= !editor.isDirty();
				}
			}
		}
		return allSaved;
	}

	/**
	 * Asks whether to reopen the editor; if so closes it without saving and opens the file at
	 * path (the editor's file when null). true when it was reopened.
	 */
	public static boolean reopenEditor(IEditorPart editor, String title, String message, IPath path) {
		if (!MessageDialog.openQuestion(editor.getSite().getShell(), title, message)) {
			return false;
		}
		return reopen(editor, path);
	}

	/**
	 * Asks (a dialog of the MessageDialog kind, with the details below the message); on yes runs
	 * beforeReopen, then closes the editor and opens it again on the path (null: its file).
	 */
	public static boolean reopenEditor(IEditorPart editor, String title, String message, Runnable beforeReopen,
			int dialogImageType, String details, IPath path) {
		int answer = com.cyderex.commons.mf.ui.dialogs.MessageDialogWithDetails.open(editor.getSite().getShell(), title,
				message, dialogImageType, new String[] { org.eclipse.jface.dialogs.IDialogConstants.YES_LABEL,
						org.eclipse.jface.dialogs.IDialogConstants.NO_LABEL }, 0, false, details != null, details);
		if (answer != 0) {
			return false;
		}
		if (beforeReopen != null) {
			beforeReopen.run();
		}
		return reopen(editor, path);
	}

	private static boolean reopen(IEditorPart editor, IPath path) {
		IWorkbenchPage page = editor.getSite().getPage();
		IEditorInput input = editor.getEditorInput();
		IFile file = path != null ? ResourcesPlugin.getWorkspace().getRoot().getFile(path)
				: input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
		String editorId = editor.getSite().getId();
		page.closeEditor(editor, false);
		if (editor instanceof MFMultiEditor && ((MFMultiEditor) editor).getInputModel() != null
				&& MFUIPlugin.getDefault().getWorkingEditors(((MFMultiEditor) editor).getInputModel()).isEmpty()) {
			// opened again from its files, unless another editor shows the model (which holds what that editor saved)
			MFUIPlugin.getDefault().unregister(((MFMultiEditor) editor).getInputModel());
		}
		if (file == null || !file.exists()) {
			return true;
		}
		try {
			IDE.openEditor(page, file, editorId, true);
		} catch (PartInitException e) {
			MFUIPlugin.getDefault().getLog().log(e.getStatus());
		}
		return true;
	}
}
