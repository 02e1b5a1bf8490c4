package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A project builder working file by file: a full build cleans the project and builds every
 * affected file; an incremental build cleans and rebuilds the affected files that changed and
 * cleans those removed. Extra builders run afterwards.
 */
public abstract class AbstractIncrementalBuilder extends IncrementalProjectBuilder {

	private final List<ExtraBuilder> extraBuilders = new ArrayList<ExtraBuilder>();

	private IResourceResolver resolver;

	public void setResolver(IResourceResolver resolver) {
		this.resolver = resolver;
	}

	public IResourceResolver getResolver() {
		return resolver;
	}

	protected void addExtraBuilder(ExtraBuilder builder) {
		extraBuilders.add(builder);
	}

	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
	}

	/** Removes what the builder made for project; removed: the project is going away. */
	protected abstract void cleanProject(IProject project, boolean removed, IProgressMonitor monitor);

	protected abstract boolean isAffectedFile(IFile file);

	/** Removes what the builder made for file; removed: the file was deleted. */
	protected void cleanResource(IFile file, boolean removed, IProgressMonitor monitor) {
	}

	protected void beforeBuild() {
	}

	/** Builds file; true stops the build. */
	protected boolean buildResource(IFile file, IProgressMonitor monitor) {
		return false;
	}

	protected void afterBuild(boolean hasBeenHalted) {
	}

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		final List<IFile> changed = new ArrayList<IFile>();
		final List<IFile> removed = new ArrayList<IFile>();
		IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(project);
		if (delta == null) {
			cleanProject(project, false, monitor);
			project.accept(r -> {
				if (r instanceof IFile && isAffectedFile((IFile) r)) {
					changed.add((IFile) r);
				}
				return true;
			});
		} else {
			delta.accept(d -> {
				if (d.getResource() instanceof IFile && isAffectedFile((IFile) d.getResource())) {
					(d.getKind() == IResourceDelta.REMOVED ? removed : changed).add((IFile) d.getResource());
				}
				return true;
			});
		}
		SubMonitor progress = SubMonitor.convert(monitor, "Building " + project.getName(),
				changed.size() + removed.size() + extraBuilders.size());
		for (IFile f : removed) {
			cleanResource(f, true, progress.newChild(1));
		}
		beforeBuild();
		boolean halted = false;
		for (IFile f : changed) {
			if (progress.isCanceled()) {
				throw new OperationCanceledException();
			}
			cleanResource(f, false, new NullProgressMonitor());
			if (buildResource(f, progress.newChild(1))) {
				halted = true;
				break;
			}
		}
		afterBuild(halted);
		for (ExtraBuilder extra : extraBuilders) {
			IFile source = extra.getSourceFile();
			if (delta == null || source == null || delta.findMember(source.getProjectRelativePath()) != null) {
				extra.build(progress.newChild(1));
			}
		}
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		cleanProject(getProject(), false, monitor);
		for (ExtraBuilder extra : extraBuilders) {
			extra.clean(monitor);
		}
	}

	/** Cleans project (being removed) with a builder of builderClass. */
	public static void cleanRemoved(IProject project, IProgressMonitor monitor,
			Class<? extends AbstractIncrementalBuilder> builderClass) {
		try {
			AbstractIncrementalBuilder builder = builderClass.getDeclaredConstructor().newInstance();
			builder.cleanProject(project, true, monitor);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Logs.logError(e);
		}
	}

}
