package com.cyderex.commons.eclipse.core.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.google.common.base.Predicate;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSink;
import com.google.common.io.CharSource;

public final class Workspaces {

	private Workspaces() {
	}

	public static IWorkspaceRoot getRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/** The workspace projects that the predicate accepts. */
	public static Iterable<IProject> getProjects(Predicate<? super IProject> predicate) {
		List<IProject> projects = new ArrayList<>();
		for (IProject project : getRoot().getProjects()) {
			if (predicate.apply(project)) {
				projects.add(project);
			}
		}
		return projects;
	}

	/** The direct subfolders of the container; none when it is not accessible. */
	public static List<IFolder> getFolders(IContainer container) throws CoreException {
		List<IFolder> folders = new ArrayList<>();
		if (container.isAccessible()) {
			for (IResource member : container.members()) {
				if (member instanceof IFolder) {
					folders.add((IFolder) member);
				}
			}
		}
		return folders;
	}

	/** The existing workspace resources at the given full paths. */
	public static Set<IResource> getExistingResources(Iterable<? extends IPath> paths) {
		Set<IResource> resources = new LinkedHashSet<>();
		IWorkspaceRoot root = getRoot();
		for (IPath path : paths) {
			IResource resource = root.findMember(path);
			if (resource != null && resource.exists()) {
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * The resources that exist; with checkFileSystem also those the workspace does not know yet
	 * but whose file is on disk.
	 */
	public static Set<IResource> getExistingResources(Iterable<? extends IResource> resources, boolean checkFileSystem) {
		Set<IResource> existing = new LinkedHashSet<>();
		for (IResource resource : resources) {
			if (resource.exists()) {
				existing.add(resource);
			} else if (checkFileSystem && resource.getLocation() != null && resource.getLocation().toFile().exists()) {
				existing.add(resource);
			}
		}
		return existing;
	}

	/** Whether the local file system tells apart names that differ only in case. */
	public static boolean isCaseSensitive() {
		return EFS.getLocalFileSystem().isCaseSensitive();
	}

	/**
	 * The member of the resource's parent whose name equals the resource's ignoring case, null if
	 * none; the resource itself counts only when includeSelf is set.
	 */
	public static IResource findCaseVariant(IResource resource, boolean includeSelf) throws CoreException {
		IContainer parent = resource.getParent();
		if (parent == null || !parent.isAccessible()) {
			return null;
		}
		for (IResource member : parent.members()) {
			if (member.getName().equalsIgnoreCase(resource.getName())
					&& (includeSelf || !member.getName().equals(resource.getName()))) {
				return member;
			}
		}
		return null;
	}

	/** The member of the container whose name equals the given one ignoring case, null if none. */
	public static IResource getMemberIgnoringCase(IContainer container, String name) throws CoreException {
		for (IResource member : container.members()) {
			if (member.getName().equalsIgnoreCase(name)) {
				return member;
			}
		}
		return null;
	}

	public static Comparator<IResource> getResourcePathComparator() {
		return new Comparator<IResource>() {
			@Override
			public int compare(IResource r1, IResource r2) {
				return r1.getFullPath().toString().compareTo(r2.getFullPath().toString());
			}
		};
	}

	/** The rule for writing the resource: modifying it when it exists, creating it otherwise. */
	public static ISchedulingRule getWriteSchedulingRule(IResource resource) {
		if (resource.exists()) {
			return ResourcesPlugin.getWorkspace().getRuleFactory().modifyRule(resource);
		}
		return ResourcesPlugin.getWorkspace().getRuleFactory().createRule(resource);
	}

	/** Creates the missing folders above the resource. */
	public static void createFolders(IResource resource, IProgressMonitor monitor) throws CoreException {
		IContainer parent = resource.getParent();
		if (parent instanceof IFolder) {
			createOrRefresh((IFolder) parent, monitor);
		}
	}

	/** Creates the folder with its missing parents, or refreshes it when it exists. */
	public static void createOrRefresh(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (folder.exists()) {
			folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return;
		}
		createFolders(folder, monitor);
		if (folder.getLocation() != null && folder.getLocation().toFile().isDirectory()) {
			folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} else {
			folder.create(true, true, monitor);
		}
	}

	/** Writes the bytes to the file, creating it (and its folders) when missing. */
	public static void writeFile(IFile file, ByteSource content, IProgressMonitor monitor) throws CoreException {
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		InputStream in;
		try {
			in = new ByteArrayInputStream(content.read());
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Cannot read the content of " + file.getFullPath(), null));
		}
		if (file.exists()) {
			file.setContents(in, true, true, sub.newChild(2));
		} else {
			createFolders(file, sub.newChild(1));
			if (file.exists()) {
				file.setContents(in, true, true, sub.newChild(1));
			} else {
				file.create(in, true, sub.newChild(1));
			}
		}
	}

	public static ByteSource asByteSource(final IFile file) {
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				try {
					return file.getContents(true);
				} catch (CoreException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/** The file's text in its own charset. */
	public static CharSource asCharSource(final IFile file) {
		return new CharSource() {
			@Override
			public Reader openStream() throws IOException {
				try {
					return new InputStreamReader(file.getContents(true), file.getCharset());
				} catch (CoreException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}

	/** Writes text to the file in that charset; the file is written when the writer is closed. */
	public static CharSink asCharSink(final IFile file, String charsetName) {
		return new ByteSink() {
			@Override
			public OutputStream openStream() {
				return new ByteArrayOutputStream() {
					private boolean closed;

					@Override
					public void close() throws IOException {
						if (closed) {
							return;
						}
						closed = true;
						try {
							writeFile(file, ByteSource.wrap(toByteArray()), null);
						} catch (CoreException e) {
							throw new IOException(e.getMessage(), e);
						}
					}
				};
			}
		}.asCharSink(Charset.forName(charsetName));
	}

}
