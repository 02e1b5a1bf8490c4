package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Moves the selected groovy files of a web project into its WebContent/WEB-INF/groovy folder,
 * where the generated application and the "#include" lines look for them.
 */
public class WRExplorerMoveToGroovyFolderAction extends WRExplorerSelectionDispatchAction {

	static final String GROOVY_FOLDER = "WebContent/WEB-INF/groovy"; //$NON-NLS-1$

	public WRExplorerMoveToGroovyFolderAction(IWorkbenchSite site) {
		super(site);
		setText("Move to Groovy Folder");
		setToolTipText(getText());
	}

	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(getGroovyFiles(selection) != null);
	}

	public void run(IStructuredSelection selection) {
		List<IFile> files = getGroovyFiles(selection);
		if (files == null) {
			return;
		}
		try {
			for (IFile file : files) {
				IFile target = file.getProject().getFolder(GROOVY_FOLDER).getFile(file.getName());
				MFPlugin.mkdirs(target);
				file.move(target.getFullPath(), true, null);
			}
		} catch (CoreException e) {
			ExceptionDialog.openException(getShell(), "Error", "Error moving the groovy files", e);
		}
	}

	/**
	 * The selected files when all of them are groovy files of generic web projects lying outside
	 * the groovy folder and not clashing with a file there; otherwise null.
	 */
	static List<IFile> getGroovyFiles(IStructuredSelection selection) {
		if (selection.isEmpty()) {
			return null;
		}
		List<IFile> files = new ArrayList<>();
		for (Object element : selection.toArray()) {
			IResource resource = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
			if (!(resource instanceof IFile) || !"groovy".equalsIgnoreCase(resource.getFileExtension())
					|| !CydeRexNatures.isGenericWebProject(resource.getProject())) {
				return null;
			}
			IFolder folder = resource.getProject().getFolder(GROOVY_FOLDER);
			if (folder.equals(resource.getParent()) || folder.getFile(resource.getName()).exists()) {
				return null;
			}
			for (IFile other : files) {
				if (other.getProject().equals(resource.getProject()) && other.getName().equals(resource.getName())) {
					return null;
				}
			}
			files.add((IFile) resource);
		}
		return files;
	}
}
