package com.cyderex.commons.eclipse.core.resources;

import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

import com.cyderex.commons.base.zip.ZipContainerEntry;
import com.cyderex.commons.base.zip.ZipFileEntry;
import com.cyderex.commons.base.zip.ZipResourceEntry;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.io.ByteSource;

/**
 * Copies the files of a zip folder or of a workspace container into a workspace container,
 * creating the folders on the way. By default only the source's direct files are copied;
 * {@link #recurse()} copies its subfolders too.
 */
public final class WorkspaceCopier {

	/** Told of each file before it is written (also in simulation), and of the end of the copy. */
	public interface Listener {

		void aboutToWrite(IFile targetFile);

		void finished();
	}

	/** Gives the content written to a target file, e.g. the source merged with the existing file. */
	public interface ContentDecorator {

		ByteSource decorate(ByteSource input, IFile targetFile) throws IOException, CoreException;
	}

	private final ZipContainerEntry zipSource;

	private final IContainer workspaceSource;

	private boolean recurse;

	private boolean skipSameContents;

	private boolean simulation;

	private boolean ignoreProjectDescription;

	private ContentDecorator contentDecorator;

	private Function<? super IFile, ? extends IFile> fileAdapter;

	private Predicate<? super IResource> filter;

	private Listener listener;

	private WorkspaceCopier(ZipContainerEntry zipSource, IContainer workspaceSource) {
		this.zipSource = zipSource;
		this.workspaceSource = workspaceSource;
	}

	public static WorkspaceCopier fromZip(ZipContainerEntry source) {
		return new WorkspaceCopier(source, null);
	}

	public static WorkspaceCopier fromWorkspace(IContainer source) {
		return new WorkspaceCopier(null, source);
	}

	public WorkspaceCopier recurse() {
		this.recurse = true;
		return this;
	}

	/** Leaves alone the target files whose content equals the (decorated) source content. */
	public WorkspaceCopier skipSameContents() {
		this.skipSameContents = true;
		return this;
	}

	/** Writes nothing: only tells the listener which files would be written. */
	public WorkspaceCopier simulation() {
		this.simulation = true;
		return this;
	}

	/** Does not copy a ".project" file at the top of the source. */
	public WorkspaceCopier ignoreProjectDescription() {
		this.ignoreProjectDescription = true;
		return this;
	}

	public WorkspaceCopier contentDecorator(ContentDecorator contentDecorator) {
		this.contentDecorator = contentDecorator;
		return this;
	}

	/** Redirects a target file to the file the function gives; a null result keeps the target. */
	public WorkspaceCopier fileAdapter(Function<? super IFile, ? extends IFile> fileAdapter) {
		this.fileAdapter = fileAdapter;
		return this;
	}

	/** Copies only the workspace source resources that the predicate accepts. */
	public WorkspaceCopier filter(Predicate<? super IResource> filter) {
		this.filter = filter;
		return this;
	}

	public WorkspaceCopier listener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public void copyTo(IContainer target, IProgressMonitor monitor) throws IOException, CoreException {
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		if (zipSource != null) {
			copyZip(zipSource, target, true, sub);
		} else {
			copyWorkspace(workspaceSource, target, true, sub);
		}
		if (listener != null) {
			listener.finished();
		}
	}

	private void copyZip(ZipContainerEntry source, IContainer target, boolean top, SubMonitor monitor) throws IOException, CoreException {
		for (ZipResourceEntry child : source.getChildren()) {
			monitor.setWorkRemaining(100);
			if (child instanceof ZipFileEntry) {
				if (top && ignoreProjectDescription && IProjectDescription.DESCRIPTION_FILE_NAME.equals(child.getName())) {
					continue;
				}
				copyFile(((ZipFileEntry) child).asByteSource(), target.getFile(new Path(child.getName())), monitor.newChild(1));
			} else if (recurse && child instanceof ZipContainerEntry) {
				copyZip((ZipContainerEntry) child, target.getFolder(new Path(child.getName())), false, monitor);
			}
		}
	}

	private void copyWorkspace(IContainer source, IContainer target, boolean top, SubMonitor monitor) throws IOException, CoreException {
		for (IResource child : source.members()) {
			monitor.setWorkRemaining(100);
			if (filter != null && !filter.apply(child)) {
				continue;
			}
			if (child instanceof IFile) {
				if (top && ignoreProjectDescription && IProjectDescription.DESCRIPTION_FILE_NAME.equals(child.getName())) {
					continue;
				}
				copyFile(Workspaces.asByteSource((IFile) child), target.getFile(new Path(child.getName())), monitor.newChild(1));
			} else if (recurse && child instanceof IContainer && !(child instanceof IProject)) {
				copyWorkspace((IContainer) child, target.getFolder(new Path(child.getName())), false, monitor);
			}
		}
	}

	private void copyFile(ByteSource content, IFile targetFile, IProgressMonitor monitor) throws IOException, CoreException {
		if (fileAdapter != null) {
			IFile adapted = fileAdapter.apply(targetFile);
			if (adapted != null) {
				targetFile = adapted;
			}
		}
		if (contentDecorator != null) {
			content = contentDecorator.decorate(content, targetFile);
		}
		if (skipSameContents && targetFile.exists() && content.contentEquals(Workspaces.asByteSource(targetFile))) {
			return;
		}
		if (listener != null) {
			listener.aboutToWrite(targetFile);
		}
		if (!simulation) {
			Workspaces.writeFile(targetFile, content, monitor);
		}
	}
}
