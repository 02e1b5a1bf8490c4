package com.cyderex.commons.mf.ui.core.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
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

	/** Files (full paths) to rebuild when the file that the resolver names by the key changes. */
	private final Map<String, Set<IPath>> dependentsByIdentifier = new HashMap<String, Set<IPath>>();

	/** Other projects whose changes this build depends on (declared during the current build). */
	private final Set<IProject> dependencyProjects = new LinkedHashSet<IProject>();

	public void setResolver(IResourceResolver resolver) {
		this.resolver = resolver;
	}

	public IResourceResolver getResolver() {
		return resolver;
	}

	/**
	 * Declares that dependent is to be rebuilt when the file the resolver gives for identifier
	 * changes. Declarations of a file last until the file is built again.
	 */
	protected void stateDependency(String identifier, IFile dependent) {
		Set<IPath> dependents = dependentsByIdentifier.get(identifier);
		if (dependents == null) {
			dependentsByIdentifier.put(identifier, dependents = new HashSet<IPath>());
		}
		dependents.add(dependent.getFullPath());
	}

	/** Declares that this build depends on project: a change there rebuilds every affected file. */
	protected void stateDependency(IProject project) {
		dependencyProjects.add(project);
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
		if (delta != null) {
			for (IProject dependency : dependencyProjects) {
				IResourceDelta dependencyDelta = getDelta(dependency);
				if (dependencyDelta == null || dependencyDelta.getAffectedChildren().length > 0) {
					delta = null;
					break;
				}
			}
		}
		if (delta == null) {
			dependentsByIdentifier.clear();
			dependencyProjects.clear();
			cleanProject(project, false, monitor);
			project.accept(r -> {
				if (r instanceof IFile && isAffectedFile((IFile) r)) {
					changed.add((IFile) r);
				}
				return true;
			});
		} else {
			final Set<IPath> dependents = new LinkedHashSet<IPath>();
			delta.accept(d -> {
				if (d.getResource() instanceof IFile && isAffectedFile((IFile) d.getResource())) {
					(d.getKind() == IResourceDelta.REMOVED ? removed : changed).add((IFile) d.getResource());
				}
				if (d.getResource() instanceof IFile && resolver != null) {
					String identifier = resolver.resolveToIdentifier((IFile) d.getResource());
					if (identifier != null && dependentsByIdentifier.containsKey(identifier)) {
						dependents.addAll(dependentsByIdentifier.get(identifier));
					}
				}
				return true;
			});
			for (IPath path : dependents) {
				IFile dependent = project.getWorkspace().getRoot().getFile(path);
				if (dependent.exists() && !changed.contains(dependent) && isAffectedFile(dependent)) {
					changed.add(dependent);
				}
			}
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
			for (Set<IPath> dependents : dependentsByIdentifier.values()) {
				dependents.remove(f.getFullPath());
			}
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
		return dependencyProjects.toArray(new IProject[dependencyProjects.size()]);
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
			Class<? extends AbstractIncrementalBuilder> builderClass) throws CoreException {
		try {
			AbstractIncrementalBuilder builder = builderClass.getDeclaredConstructor().newInstance();
			builder.cleanProject(project, true, monitor);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Logs.logError(e);
		}
	}

}
