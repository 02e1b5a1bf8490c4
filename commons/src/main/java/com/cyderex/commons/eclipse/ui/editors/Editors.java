package com.cyderex.commons.eclipse.ui.editors;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

public class Editors {

	protected Editors() {
	}

	/** The editors of the active page; none when there is no page. */
	public static IEditorReference[] getEditors() {
		IWorkbenchPage page = Workbenches.getActivePage();
		return page != null ? page.getEditorReferences() : new IEditorReference[0];
	}

	/** The id under which the class is declared as an editor (org.eclipse.ui.editors); null if none. */
	public static String getId(Class<? extends IEditorPart> editorClass) {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(PlatformUI.PLUGIN_ID, "editors")) {
			if ("editor".equals(element.getName()) && editorClass.getName().equals(element.getAttribute("class"))) {
				return element.getAttribute("id");
			}
		}
		return null;
	}

	/** Saves the dirty editors of files in the projects, asking first when confirm is set. */
	public static void saveEditors(Collection<IProject> projects, boolean confirm) {
		IWorkbenchPage page = Workbenches.getActivePage();
		if (page == null) {
			return;
		}
		for (IEditorReference ref : page.getEditorReferences()) {
			if (!ref.isDirty()) {
				continue;
			}
			IEditorPart editor = ref.getEditor(false);
			if (editor != null && editor.getEditorInput() instanceof IFileEditorInput
					&& projects.contains(((IFileEditorInput) editor.getEditorInput()).getFile().getProject())) {
				page.saveEditor(editor, confirm);
			}
		}
	}

	/** Closes the editor without saving and opens the input in an editor of the same id, from its files. */
	public static IEditorPart reopenDiscardingChanges(final IEditorReference editorRef, final IEditorInput input)
			throws PartInitException {
		// the handlers that reopen a model call it from their forked progress runnables: the page changes on its thread
		if (Display.getCurrent() == null) {
			final Object[] reopened = new Object[1];
			Displays.getDisplay().syncExec(() -> {
				try {
					reopened[0] = reopenDiscardingChanges(editorRef, input);
				} catch (PartInitException e) {
					reopened[0] = e;
				}
			});
			if (reopened[0] instanceof PartInitException) {
				throw (PartInitException) reopened[0];
			}
			return (IEditorPart) reopened[0];
		}
		String id = editorRef.getId();
		IWorkbenchPage page = editorRef.getPage();
		IEditorPart editor = editorRef.getEditor(false);
		if (editor != null) {
			page.closeEditor(editor, false);
			forgetModel(editor);
		} else {
			page.closeEditors(new IEditorReference[] { editorRef }, false);
		}
		return page.openEditor(input, id, true);
	}

	public static IEditorPart reopenDiscardingChanges(IEditorPart editor, IEditorInput input) throws PartInitException {
		IWorkbenchPage page = editor.getSite().getPage();
		String id = editor.getSite().getId();
		page.closeEditor(editor, false);
		forgetModel(editor);
		return page.openEditor(input, id, true);
	}

	/**
	 * The model of a closed model editor, unless another editor shows it, is forgotten: the editor opened again reads
	 * its files (written meanwhile by another copy of the model, as the enterprise sub-project creator writes its
	 * enterprise project's).
	 */
	private static void forgetModel(IEditorPart editor) {
		IMFRootElement model = editor instanceof MFMultiEditor ? ((MFMultiEditor) editor).getInputModel() : null;
		if (model != null && MFUIPlugin.getDefault().getWorkingEditors(model).isEmpty()) {
			MFUIPlugin.getDefault().unregister(model);
		}
	}
}
