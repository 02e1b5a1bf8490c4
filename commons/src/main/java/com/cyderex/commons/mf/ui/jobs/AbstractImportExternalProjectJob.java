package com.cyderex.commons.mf.ui.jobs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Imports a project of an older release from a folder: a new workspace project of the name is
 * created, the folder's content copied into it (its old .project left out), and the subclass
 * sets the natures.
 */
public abstract class AbstractImportExternalProjectJob extends WorkspaceJob {

	private final String projectName;

	private final File sourceLocation;

	/** The folder imported (the source location). */
	protected final File sourceDir;

	public AbstractImportExternalProjectJob(String jobName, String projectName, File sourceLocation) {
		super(jobName);
		this.projectName = projectName;
		this.sourceLocation = sourceLocation;
		this.sourceDir = sourceLocation;
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}

	public String getProjectName() {
		return projectName;
	}

	public File getSourceLocation() {
		return sourceLocation;
	}

	protected abstract IStatus createErrorStatus(Throwable e);

	/**
	 * The workspace projects named by the &lt;projects&gt;&lt;project&gt; entries of a .project file
	 * (existing or not); empty when the file is missing or unreadable.
	 */
	protected static java.util.List<IProject> getReferencedProjects(File dotProjectFile) {
		java.util.List<IProject> projects = new java.util.ArrayList<IProject>();
		if (dotProjectFile == null || !dotProjectFile.isFile()) {
			return projects;
		}
		try {
			org.dom4j.Document document = new org.dom4j.io.SAXReader().read(dotProjectFile);
			for (Object node : document.selectNodes("/projectDescription/projects/project")) {
				String name = ((org.dom4j.Node) node).getText().trim();
				if (!name.isEmpty()) {
					projects.add(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
				}
			}
		} catch (org.dom4j.DocumentException e) {
			return projects;
		}
		return projects;
	}

	/** Sets the natures (and builders) of the imported project. */
	protected abstract void manageNatureFile(IProject targetProject) throws CoreException;

	protected void handlePreImport() {
	}

	protected void handlePostImport() {
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) {
		try {
			handlePreImport();
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject(projectName);
			if (project.exists()) {
				throw new IOException("The project " + projectName + " already exists");
			}
			IProjectDescription description = workspace.newProjectDescription(projectName);
			project.create(description, monitor);
			project.open(monitor);
			File target = project.getLocation().toFile();
			File[] children = sourceLocation.listFiles();
			if (children != null) {
				for (File child : children) {
					if (".project".equals(child.getName())) {
						continue;
					}
					if (child.isDirectory()) {
						FileUtils.copyDirectory(child, new File(target, child.getName()));
					} else {
						FileUtils.copyFileToDirectory(child, target);
					}
				}
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			manageNatureFile(project);
			handlePostImport();
			return Status.OK_STATUS;
		} catch (Throwable e) {
			return createErrorStatus(e);
		}
	}
}
