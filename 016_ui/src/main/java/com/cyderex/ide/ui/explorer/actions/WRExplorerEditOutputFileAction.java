/*
 * Opens one file in an editor; the file is given by a slash-separated path relative to a project's
 * output directory. selectionChanged enables the action only when the context submenu option is on
 * and the selected project has none of four excluded natures. run resolves the output directory
 * through the superclass, checks that the file exists and opens it, reporting each failure in a
 * dialog.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class WRExplorerEditOutputFileAction extends
		AbstractWRExplorerOutputAction {

	/**
	 * Relative path with '/' separators, used both to find the file and in error messages.
	 */
	private String relPath;

	public WRExplorerEditOutputFileAction(String text, ImageDescriptor descr,
			String relPath, IWorkbenchSite site) {
		super(site);
		setText(text);
		setToolTipText(text);
		this.relPath = relPath;
		setImageDescriptor(descr);
	}

	public void selectionChanged(IStructuredSelection selection) {
		if (!ConfigurationOptionsHelper.supportCydeRexCtxSubMenu()) {
			setEnabled(false);
			return;
		}

		IProject project = getWRProject(selection);

		// A project with any of these natures is treated as having no output file, so the action
		// stays off.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")
				|| ProjectNatures
						.hasNature(project, "com.cyderex.ide.DataModelNature")
				|| ProjectNatures
						.hasNature(project, "com.cyderex.ide.WebModelNature")
				|| ProjectNatures
						.hasNature(project, "com.cyderex.ide.ModuleNature")) {
			project = null;
		}

		setEnabled(project != null);
	}

	public void run(IStructuredSelection selection) {
		IProject project = getWRProject(selection);
		if (project == null) {
			return;
		}

		final Shell shell = Workbenches.getActiveShell();

		// The output path must have all its variables resolved before the directory is looked up;
		// otherwise an error is shown and nothing opens.
		if (!checkOutputPathVariables(project, false)) {
			MessageDialog
					.openError(shell, "Error",
							"Unable to locate " + relPath
									+ ": one or more variables are not resolved");
			return;
		}

		File outputDir = getOutputDirectory(project);

		// Slashes become the platform separator: "out/report.html" becomes "out\report.html" on
		// Windows.
		File file = new File(outputDir, StringUtils.replace(relPath, "/",
				SystemUtils.FILE_SEPARATOR));
		if (!file.exists()) {
			MessageDialog.openError(shell, "Error", "Unable to locate "
					+ relPath);
			return;
		}

		// The file is opened by its absolute path through a local file store, without needing a
		// workspace resource.
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(
				new Path(file.getAbsolutePath()));
		try {
			IWorkbenchPage page = Workbenches.getActivePage();
			String editorId = getEditorId(fileStore);
			IEditorInput editorInput = new FileStoreEditorInput(fileStore);
			page.openEditor(editorInput, editorId);
		} catch (PartInitException e) {
			ExceptionDialog.openException(shell, "Error", "Unable to open "
					+ relPath, e);
		}

	}

	/**
	 * Picks the default editor by name and content type, then a system in-place editor, and last
	 * the plain text editor, so an ID is always returned.
	 */
	private String getEditorId(IFileStore file) {
		IWorkbench workbench = Workbenches.getActiveWindow().getWorkbench();
		IEditorRegistry editorRegistry = workbench.getEditorRegistry();
		IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(file
				.getName(), getContentType(file));
		// check the OS for in place editor (OLE on Win32)
		if (descriptor == null && editorRegistry.isSystemInPlaceEditorAvailable(file.getName()))
			descriptor = editorRegistry.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
		if (descriptor != null)
			return descriptor.getId();
		// fall back to the default text editor
		return "org.eclipse.ui.DefaultTextEditor";
	}

	/**
	 * Reads the file to detect its type. Any failure, including a missing or unreadable file,
	 * yields null, which is passed on as no content type.
	 */
	private IContentType getContentType(IFileStore fileStore) {
		InputStream stream = null;
		try {
			stream = fileStore.openInputStream(EFS.NONE, null);
			return Platform.getContentTypeManager().findContentTypeFor(stream,
					fileStore.getName());
		} catch (Exception e) {
			// ignore
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return null;
	}

}
