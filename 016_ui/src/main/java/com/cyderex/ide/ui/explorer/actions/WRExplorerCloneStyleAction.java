/*
 * Clones a style project selected in the explorer into a new workspace project under a name the
 * user enters. setSelection picks the single selected style project and enables the action. run
 * asks for a name through a validating dialog, then cloneStyleProject does three things inside a
 * progress dialog: it creates the project, copies the source directory on disk, and calls fix. fix
 * moves the folder named after the source to one named after the clone and rewrites Layout.xml to
 * use the new name. run clears the chosen source afterwards, so setSelection must be called again
 * before each run, and any failure is shown in an exception dialog.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.xml.sax.SAXException;

public class WRExplorerCloneStyleAction extends Action {

	public static final String ID = "org.eclipse.ui.CloneStyleAction";
	private IWorkbenchPage fWorkbenchPage;
	/**
	 * Source chosen by setSelection; null means there is nothing to clone. It is reset to null
	 * after every run.
	 */
	private IStyleProject srcStyleProject;

	/**
	 * Returns an error message for the dialog, or null when the name is acceptable. Input is
	 * trimmed first, so "  " is rejected as empty and " Foo " is checked as "Foo".
	 */
	private static final IInputValidator INPUT_VALIDATOR = new IInputValidator() {
		public String isValid(String newText) {
			newText = StringUtils.defaultIfEmpty(newText, "").trim();
			if (newText.equals(""))
				return "Project name must be specified";

			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IStatus nameStatus = workspace.validateName(newText,
					IResource.PROJECT);
			if (!nameStatus.isOK())
				return nameStatus.getMessage();

			// Names are compared ignoring case, so with an existing project "Style1" the name
			// "style1" is refused. Only projects that exist count.
			for (IProject prj : workspace.getRoot().getProjects()) {
				if (prj.exists()) {
					String name = prj.getName();
					if (newText.equalsIgnoreCase(name))
						return "A project with that name already exists in the workspace.";
				}
			}
			// Names of predefined styles are reserved too, even when no workspace project uses
			// them.
			if (StyleProjectCreatorHelper
					.predefinedStyleProjectAlreadyExists(newText))
				return "A predefined style with that name already exists.";
			return null;
		}
	};

	public WRExplorerCloneStyleAction(IWorkbenchPage workbenchPage) {
		super("Clone...");
		fWorkbenchPage = workbenchPage;
	}

	/**
	 * The action is disabled and the source cleared first. It is enabled again only for exactly
	 * one element that is a style project, or a project the style model maps to one, and that
	 * style project must report itself available.
	 */
	public void setSelection(IStructuredSelection selection) {
		setEnabled(false);
		srcStyleProject = null;
		if (selection != null && selection.size() == 1) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IStyleProject) {
				srcStyleProject = (IStyleProject) obj;
			} else if (obj instanceof IProject) {
				srcStyleProject = (IStyleProject) StylesPlugin.getStyleModel()
						.getElementByResource((IProject) obj);
			}
		}
		setEnabled(srcStyleProject != null && srcStyleProject.isAvailable(null));
	}

	/*
	 * (non-Javadoc) Method declared in Action.
	 */
	public void run() {
		// srcStyleProject is cleared in the finally block whether the clone succeeds, fails or is
		// cancelled.
		if (srcStyleProject == null)
			return;
		try {
			_run();
		} finally {
			srcStyleProject = null;
		}
	}

	private void _run() {
		final Shell shell = fWorkbenchPage.getWorkbenchWindow().getShell();
		try {

			// The dialog suggests "Copy_Of_" plus the source name, e.g. "Copy_Of_Blue" for a
			// source named "Blue".
			InputDialog inputDialog = new InputDialog(shell, "Clone Style",
					"Enter a new name:", "Copy_Of_"
							+ srcStyleProject.getName(), INPUT_VALIDATOR);

			// Only a handle is taken here; the project itself is created inside cloneStyleProject.
			// Cancel leaves it null and ends the action.
			IProject newProject = null;
			if (inputDialog.open() == Window.OK)
				newProject = ResourcesPlugin
						.getWorkspace()
						.getRoot()
						.getProject(
								StringUtils.defaultIfEmpty(
										inputDialog.getValue(), "").trim());
			if (newProject == null)
				return;

			// The copy reads the source through java.io.File, so a workspace source is refreshed
			// first when the workspace is out of step with the disk.
			if (srcStyleProject.isWorkspaceProject()) {
				IProject prj = srcStyleProject.getProject();
				if (!prj.isSynchronized(IResource.DEPTH_INFINITE))
					prj.refreshLocal(IResource.DEPTH_INFINITE, null);
			}

			String nature = srcStyleProject.getNatureId();
			cloneStyleProject(
					new File(srcStyleProject.getAbsolutePath()),
					newProject,
					shell,
					nature);

			// Brings the workspace in line with the folder moves and file writes that fix made
			// directly on disk.
			newProject.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Throwable e) {
			ExceptionDialog.openException(shell, "Clone Error",
					"Unable to clone style project", e);
		}

	}

	/**
	 * Runs creation, copy and fix as one workspace operation inside a forked, cancellable progress
	 * dialog, then rethrows the error the operation recorded, if any.
	 */
	private static void cloneStyleProject(final File srcDir,
			final IProject newProjectHandle, Shell shell,
			final String projectNature) throws Throwable {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		String name = newProjectHandle.getName();
		final IProjectDescription description = StyleProjectCreatorHelper
				.createStyleProjectDescription(name, null, projectNature);

		// errors raised inside the operation are rethrown afterwards
		final Throwable[] tr = new Throwable[1];
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) {
				// Work is split 30 for creating the project, 50 for copying and 20 for fixing
				// names.
				monitor.beginTask("Cloning project", 100);
				try {
					if (monitor.isCanceled())
						throw new OperationCanceledException();
					StyleProjectCreatorHelper.createProject(description,
							newProjectHandle, new SubProgressMonitor(monitor,
									30));
					copyProject(newProjectHandle, srcDir,
							new SubProgressMonitor(monitor, 50));
					// The refresh comes before fix, which reads Layout.xml and looks up folders
					// through the workspace API.
					newProjectHandle.refreshLocal(IResource.DEPTH_INFINITE,
							null);
					// srcDir.getName() is the source folder name, which fix treats as the old
					// project name.
					fix(newProjectHandle, srcDir.getName());
					monitor.worked(20);
				} catch (Throwable e) {
					// Checked exceptions cannot leave execute, so the error is stored here and
					// thrown by the caller once the dialog returns.
					tr[0] = e;
				} finally {
					monitor.done();
				}
			}
		};
		dialog.run(true, true, op);
		if (tr[0] != null) {
			throw tr[0];
		}
	}

	/**
	 * Copies every file under srcDir into the new project's location. The task size is the file
	 * count plus 20; each copied file adds 1 and 10 more is added at the end, so 8 files give a
	 * task of 28 units.
	 */
	private static void copyProject(IProject newProjectHandle, File srcDir,
			IProgressMonitor monitor) throws IOException {
		File destDir = newProjectHandle.getLocation().toFile();
		Collection<?> allFiles = FileUtils.listFiles(srcDir,
				FileFilterUtils.trueFileFilter(),
				FileFilterUtils.directoryFileFilter());
		int maxValue = (allFiles != null ? allFiles.size() : 0) + 20;
		monitor.beginTask("Copying project", maxValue);
		
		// Only the source's top-level Layout.xml overwrites a file already present in the new
		// project; see doCopyFile.
		File layoutXMLFile = new File(srcDir, "Layout.xml");
		
		try {
			doCopyDirectory(srcDir, destDir, layoutXMLFile, monitor);
			monitor.worked(10);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Recursive copy that skips CVS and .svn folders at any depth, including srcDir itself if it
	 * has such a name. Destination folders are created as needed and must be writable. Progress
	 * moves one unit per copied file.
	 */
	private static void doCopyDirectory(File srcDir, File destDir, File layoutXMLFile, IProgressMonitor monitor)
			throws IOException {
		if (destDir.getName().equals("CVS") || destDir.getName().equals(".svn"))
			return;
		// make sure the directory can be created
		if (destDir.exists()) {
			if (!destDir.isDirectory()) {
				throw new IOException("Destination '" + destDir
						+ "' exists but is not a directory");
			}
		} else {
			if (!destDir.mkdirs()) {
				throw new IOException("Destination '" + destDir
						+ "' directory cannot be created");
			}
		}
		if (!destDir.canWrite()) {
			throw new IOException("Destination '" + destDir
					+ "' cannot be written to");
		}
		// recurse
		File[] files = srcDir.listFiles();
		if (files == null) { // null if security restricted
			throw new IOException("Failed to list contents of " + srcDir);
		}
		for (int i = 0; i < files.length; i++) {
			File copiedFile = new File(destDir, files[i].getName());
			File file = files[i];
			if (file.isDirectory()) {
				doCopyDirectory(file, copiedFile, layoutXMLFile, monitor);

			} else {
				monitor.worked(1);
				// File.equals compares paths, and each child path is built from srcDir, so only
				// the top-level Layout.xml matches, not one in a subfolder.
				doCopyFile(file, copiedFile, file.equals(layoutXMLFile));
			}
		}
	}

	/**
	 * A destination file that already exists, such as one written while the project was created,
	 * is kept unless override is true. After copying, both lengths must be equal; a shorter copy
	 * raises an IOException.
	 */
	private static void doCopyFile(File srcFile, File destFile, boolean override) throws IOException {
		if (destFile.exists() && override == false) {
			return;
		}
		// check destination does not exist or is a file
		if (destFile.exists() && destFile.isDirectory()) {
			throw new IOException("Destination '" + destFile
					+ "' exists but is a directory");
		}

		FileInputStream input = new FileInputStream(srcFile);
		try {
			FileOutputStream output = new FileOutputStream(destFile);
			try {
				IOUtils.copy(input, output);
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		if (srcFile.length() != destFile.length()) {
			throw new IOException("Failed to copy full contents from '"
					+ srcFile + "' to '" + destFile + "'");
		}
	}

	/**
	 * Moves each subfolder of the folder named after the source into the same-named subfolder of a
	 * folder named after the new project, replacing what is there. It then deletes the old folder
	 * with everything left in it, and returns quietly when the old folder is absent.
	 */
	private static final void fixDirectory(final IProject newProject,
			final String srcProjectName) throws CoreException, IOException,
			DocumentException {
		final String prjName = newProject.getName();
		IFolder folder = newProject.getFolder(srcProjectName);
		if (!folder.exists()) {
			return;
		}
		File oldFolder = newProject.getFolder(srcProjectName).getLocation()
				.toFile();
		if (!oldFolder.isDirectory()) {
			return;
		}
		File[] files = oldFolder.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				fixDir(
						newProject.getFolder(prjName + "/" + file.getName()),
						newProject
								.getFolder(srcProjectName + "/" + file.getName()));
			}
		}
		FileUtils.deleteDirectory(oldFolder);
	}

	/**
	 * The target is deleted through the workspace API first, so that renameTo on disk finds the
	 * name free.
	 */
	private static final void fixDir(IFolder newFolder, IFolder oldFolder)
			throws CoreException, IOException, DocumentException {
		if (!oldFolder.exists()) {
			return;
		}
		if (newFolder.exists()) {
			newFolder.delete(true, null);
		}
		File newDir = newFolder.getLocation().toFile();
		File oldDir = oldFolder.getLocation().toFile();
		oldDir.renameTo(newDir);
	}

	/**
	 * Folder moves come first. Then Layout.xml in the new project is parsed, its paths are
	 * switched from the source name to the new name, and the file is written back.
	 */
	private static final void fix(IProject newProject, String srcProjectName)
			throws CoreException, IOException, DocumentException, SAXException {
		fixDirectory(newProject, srcProjectName);

		IFile fLayoutXMLFile = newProject.getFile("Layout.xml");
		Document layoutDoc = null;
		InputStream inStream = null;
		SAXReader xmlReader = new SAXReader();
		// External entities are turned off, so the parser does not load files or URLs named inside
		// the document.
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			inStream = fLayoutXMLFile.getContents();
			layoutDoc = xmlReader.read(inStream);
		} finally {
			IOUtils.closeQuietly(inStream);
		}

		StylesPlugin.replaceProjectNameIntoResourcesPath(layoutDoc,
				srcProjectName, newProject.getName());
		// The output folder named after the source project was moved above to the new name.
		for (Object outputFolder : layoutDoc.getRootElement().elements("OutputFolder")) {
			if (srcProjectName.equals(((Element) outputFolder).attributeValue("path"))) {
				((Element) outputFolder).addAttribute("path", newProject.getName());
			}
		}

		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		// With the limit at 0x7f, every character above ASCII is written as a character reference,
		// so the serialized text is plain ASCII.
		xmlWriter.setMaximumAllowedCharacter(0x7f);
		xmlWriter.write(layoutDoc);
		xmlWriter.flush();
		xmlWriter.close();

		// FORCE writes the file even if the workspace copy is out of step with the disk.
		fLayoutXMLFile.setContents(IOUtils.toInputStream(stringWriter
				.toString()), IResource.FORCE, null);
	}

}
