/*
 * Supplies JDT with a classpath container whose entries are chosen by an integer mask carried in
 * the container path. initialize accepts only a two-segment path whose first segment is
 * CYDEREX_CONTAINER_ID, parses the second segment as an int, takes the entries from
 * CydeRexClassPath and registers them for the one project in a CydeRexContainer. Access-rule and
 * source-attachment edits are answered with fixed error statuses, and the path itself is the
 * comparison id, so two projects using the same mask share one container identity.
 */
package com.cyderex.ide.ui.buildpath;

import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Initializer for the CydeRex library classpath container
 */
public class CydeRexClasspathContainerInitializer extends ClasspathContainerInitializer {
		
	public static final String CYDEREX_CONTAINER_ID = "com.cyderex.ide.ui.CYDEREX_CONTAINER"; //$NON-NLS-1$

	/**
	 * Error statuses with codes 1 and 2 and empty messages, returned to JDT so the build path UI
	 * treats access rules as unsupported and source attachments as read-only.
	 */
	private static final IStatus NOT_SUPPORTED = new Status(IStatus.ERROR, "com.cyderex.ide.ui", 1, new String(), null);
	private static final IStatus READ_ONLY = new Status(IStatus.ERROR, "com.cyderex.ide.ui", 2, new String(), null);
	
	private static class CydeRexContainer implements IClasspathContainer {

		private final IClasspathEntry[] fEntries;
		private final IPath fPath;

		public CydeRexContainer(IPath path, IClasspathEntry[] entries) {
			fPath= path;
			fEntries= entries;
		}

		public IClasspathEntry[] getClasspathEntries() {
			return fEntries;
		}
		
		public String getDescription() {
			return "CydeRex Library";
		}

		public int getKind() {
			// K_APPLICATION makes JDT treat the entries as application libraries.
			return K_APPLICATION;
		}

		public IPath getPath() {
			return fPath;
		}

	}
	
	public void initialize(IPath containerPath, IJavaProject project) throws CoreException {
		// Any other path is silently ignored, leaving the container unresolved for that project.
		if (!isValidContainerPath(containerPath)) {
			return;
		}
		IClasspathEntry[] cpEntries = getClasspathEntries(containerPath, project);
		IClasspathContainer container = new CydeRexContainer(containerPath, cpEntries);
		IJavaProject[] javaProjects = new IJavaProject[] { project };
		JavaCore.setClasspathContainer(containerPath, javaProjects, new IClasspathContainer[] { container }, null);
	}


	public IStatus getAccessRulesStatus(IPath containerPath, IJavaProject project) {
		return NOT_SUPPORTED;
	}
	
	public IStatus getSourceAttachmentStatus(IPath containerPath, IJavaProject project) {
		return READ_ONLY;
	}

	public Object getComparisonID(IPath containerPath, IJavaProject project) {
		return containerPath;
	}
	
	private static boolean isValidContainerPath(IPath path) {
		if (path != null && path.segmentCount() == 2) {
			if (CYDEREX_CONTAINER_ID.equals(path.segment(0))) {
				return true;
			}
		}
		return false;
	}
	
	private IClasspathEntry[] getClasspathEntries(IPath containerPath, IJavaProject project) throws CoreException {
		String containerConf = containerPath.segment(1);
		// For the path CYDEREX_CONTAINER_ID/3 the mask is 3; a second segment that is not a number
		// throws NumberFormatException, which is not caught here.
		int mask = Integer.parseInt(containerConf);
		CydeRexClassPath wrClasspath = new CydeRexClassPath(mask);
		return wrClasspath.getClasspathEntries();
	}


}
