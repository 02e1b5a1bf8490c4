/*
 * Verifies the Groovy scripts and templates kept under WebContent/WEB-INF, turns the compiler's
 * problems into markers and records dependencies for incremental rebuilds. The constructor creates
 * the library provider, parameter adapter and tag provider and installs LibraryResolver.
 * startupOnInitialize then fetches the project's Groovy model from the "webml" persister, and both
 * the provider and the resolver read that model. For each affected file, buildResource clears its
 * markers and picks a verifier by extension. It then states a dependency on every required library
 * and on the other candidate projects, and adds the problems as markers.
 */
package com.cyderex.ide.core.resources;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.transform.groovy.GroovyCompilationInfo;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.rtx.groovy.RuntimeGroovyParameterAdapter;
import com.cyderex.rtx.groovy.RuntimeGroovyTagProvider;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

abstract class WRCoreBuilder extends AbstractIncrementalBuilder {
	
	//
	// Members
	//

	private static final IPath RUNTIME_PATH = new Path("WebContent/WEB-INF");
	
	private static final String SCRIPT_FILE_EXT = "groovy";
	
	private static final String TEMPLATE_FILE_EXT = "template";
	
	private static final ClassLoader EMPTY_CLASSLOADER = new EmptyClassLoader();
	
	private IGroovyTagProvider tagProvider = null;
	
	private IGroovyModel groovyModel = null;
	
	private ModelGroovyLibraryProvider libraryProvider = null;
	
	private RuntimeGroovyParameterAdapter parameterAdapter = null;

	/**
	 * Passed as the script class loader to both verifyScript and verifyTemplate; it starts as the
	 * shared EMPTY_CLASSLOADER instance.
	 */
	private ClassLoader scriptClassLoader = EMPTY_CLASSLOADER;
	
	//
	// Constructor
	//
	
	WRCoreBuilder() throws CoreException {
		// Any failure while creating the three helpers, errors included, is wrapped in a
		// CoreException whose error status carries the plugin bundle.
		try {
			this.libraryProvider = new ModelGroovyLibraryProvider();
			this.parameterAdapter = new RuntimeGroovyParameterAdapter(null);
			this.tagProvider = new RuntimeGroovyTagProvider();
		} catch (Throwable e) {
			throw new CoreException(Statuses.getErrorStatus(e, 
				"Error during web project builder initialization", 
				WRCorePlugin.getDefault().getBundle()));
		}
		// Until startupOnInitialize loads the Groovy model, this resolver answers null for every
		// lookup.
		setResolver(new LibraryResolver());
	}

	//
	// Overridden Methods
	//

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#startupOnInitialize()
	 */
	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
		// A missing "webml" persister leaves groovyModel null; the provider still receives that
		// null, and stateLibraryDependencies and LibraryResolver then do nothing.
		IModelPersister modelPersister = MFRegistry.getModelPersister("webml");
		this.groovyModel = modelPersister != null ? modelPersister.getGroovyModel(getProject()) : null;
		this.libraryProvider.setGroovyModel(this.groovyModel);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#cleanProject(org.eclipse.core.resources.IProject, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected void cleanProject(IProject project, boolean forced,
			IProgressMonitor monitor) {
		// Markers are removed only on a non-forced clean; a forced clean leaves existing problems
		// in place.
		if (!forced) {
			WRMarker.clearAllProblems(project);
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#isAffectedFile(org.eclipse.core.resources.IFile)
	 */
	@Override
	protected boolean isAffectedFile(IFile file) {
		if (!RUNTIME_PATH.isPrefixOf(file.getProjectRelativePath())) {
			return false;
		}
		String ext = file.getFileExtension();
		// The test is exact and case-sensitive: "groovy" and "template" pass, while "GROOVY" or a
		// file with no extension (null) is rejected.
		if (!SCRIPT_FILE_EXT.equals(ext) && !TEMPLATE_FILE_EXT.equals(ext)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#cleanResource(org.eclipse.core.resources.IFile, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected void cleanResource(IFile resource, boolean forced,
			IProgressMonitor monitor) {
		// Same rule as cleanProject, applied to this file's markers only.
		if (!forced) {
			WRMarker.clearProblems(resource);
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#beforeBuild()
	 */
	@Override
	protected void beforeBuild() {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#buildResource(org.eclipse.core.resources.IFile, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected boolean buildResource(IFile resource, IProgressMonitor monitor) {
		// Markers are cleared first, so a deleted or unreadable file ends up showing no problems.
		WRMarker.clearProblems(resource);
		if (resource.exists()) {
			List<GroovyProblem> problems = null;
			GroovyCompilationInfo info = null;
			Reader reader = null;
			try {
				reader = new FileReader(resource.getLocation().toFile());
				String ext = resource.getFileExtension();
				// The extension chooses the verifier; each one fills a fresh GroovyCompilationInfo
				// whose requiredLibraries drive the dependency tracking below.
				if (SCRIPT_FILE_EXT.equals(ext)) {
					info = new GroovyCompilationInfo();
					problems = GroovyHelper.COMPILER.verifyScript(reader, 
						this.libraryProvider, this.parameterAdapter, this.scriptClassLoader, info);
				} else if (TEMPLATE_FILE_EXT.equals(ext)) {
					info = new GroovyCompilationInfo();
					problems = GroovyHelper.COMPILER.verifyTemplate(reader, GroovyHelper.REGISTRY, 
						GroovyHelper.CLASS_LOADER, this.tagProvider, this.libraryProvider, this.scriptClassLoader, info);
				}
				if (info != null) {
					stateLibraryDependencies(resource, info.requiredLibraries);
					
					// Each candidate other than the file's own project is stated once, skipping
					// nulls and repeats. With the default singleton of getProject(), a file inside
					// the built project adds no project dependency.
					Collection<IProject> candidateAffactedProjects = getCandidateAffactedProjects(resource);
					if(candidateAffactedProjects != null){
						IProject filePrj = resource.getProject();
						Set<IProject> visitedPrjs = Sets.newHashSet();
						for (IProject prj : candidateAffactedProjects) {
							if(prj == null || visitedPrjs.contains(prj) || filePrj.equals(prj)) continue;
							visitedPrjs.add(prj);
							stateDependency(prj);
						}
						
					}
				}
				// A null list, meaning no verifier ran, adds no markers.
				if (problems != null) {
					WRMarker.addTemplateProblems(resource, problems);
				}
			} catch (IOException e) {
				// A read failure is only logged; the file keeps no markers because they were
				// cleared above.
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}
		// The result is false for every file, whether or not it existed or compiled.
		return false;
	}
	
	/**
	 * Returns the projects that may depend on the given file.
	 */
	protected Collection<IProject> getCandidateAffactedProjects(IFile file) {
		// The default set holds only the builder's own project, which buildResource skips for
		// files belonging to it.
		return Collections.singleton(getProject());
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder#afterBuild(boolean)
	 */
	@Override
	protected void afterBuild(boolean hasBeenHalted) {
	}

	//
	// Private Methods 
	//
	
	private void stateLibraryDependencies(IFile scriptFile, Set<String> requiredLibraries) {
		// With no Groovy model or no library set, nothing is stated; otherwise the file depends on
		// each required library name.
		if (this.groovyModel == null || requiredLibraries == null) {
			return;
		}
		for (String librayName : requiredLibraries) {
			stateDependency(librayName, scriptFile);
		}
	}
	
	//
	// Auxiliary Classes
	//
	
	private class LibraryResolver implements IResourceResolver {
		/* (non-Javadoc)
		 * @see com.cyderex.commons.mf.ui.core.resources.IResourceResolver#resolveToFile(java.lang.String)
		 */
		public IFile resolveToFile(String identifier) {
			// Resolves a library name to its source file; null for a null name, when no model is
			// loaded yet, or for an unknown library.
			if (identifier != null && groovyModel != null) {
				ICodeUnit library = groovyModel.getLibrary(identifier);
				if (library != null) {
					return library.getSourceFile();
				}
			}
			return null;
		}
		public String resolveToIdentifier(IFile file) {
			// The reverse lookup gives the library name the model reports for the file, or null
			// when the file or the model is null.
			if (file != null && groovyModel != null) {
				return groovyModel.getLibraryName(file);
			}
			return null;
		}
	}
}
