/*
 * Validates Groovy template files in a mobile style project. Each build clears old markers, evicts
 * the cached compiled template, recompiles it through the tag provider to collect problems, and
 * runs every contributed problem finder over the file text. The constructor creates the base tag
 * provider from the mobile generator bundle, plus a resolver that maps the root Layout.xml to the
 * id "layoutConf". startupOnInitialize must run before buildResource, because it wraps the
 * provider and loads the finder list, which is null until then. Templates then record a dependency
 * on "layoutConf" so that they are rebuilt together with the layout configuration.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.commons.transform.groovy.TemplateProblemFinder;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Incremental builder and problem file marker assigner that verifies Groovy
 * templates in style projects for WebML Mobile
 * 
 */
public class MobileStyleBuilder extends AbstractIncrementalBuilder {

	public static final String ID = "com.cyderex.ide.styles.mobilestylebuilder";

	private static final String TEMPLATE_FILE_EXT = "template";

	private static final String LAYOUTCONF_FILE_NAME = "Layout.xml";

	/**
	 * Replaced in startupOnInitialize by a StyleAwareTagProvider that wraps this value.
	 */
	private IGroovyTagProvider tagProvider = null;

	private List<TemplateProblemFinder> layoutTemplateProblemFinders = null;

	/**
	 * Any failure here, including a missing generator bundle, is wrapped in a CoreException, so
	 * the builder cannot be created without a tag provider.
	 */
	public MobileStyleBuilder() throws CoreException {
		try {
			File mobilePluginDir = Bundles.getDirectory(Platform.getBundle("com.cyderex.generator.mobile"));
			this.tagProvider = Generator.createAppGenerationTagProvider(mobilePluginDir);
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Error during style builder initialization", StylesPlugin.getDefault().getBundle()));
		}
		// Only Layout.xml at the project root gets an identifier, and the mapping works in both
		// directions. The "layoutConf" passed to stateDependency relies on it.
		setResolver(new IResourceResolver() {
			public String resolveToIdentifier(IFile file) {
				if (file.equals(getProject().getFile(LAYOUTCONF_FILE_NAME))) {
					return "layoutConf";
				} else {
					return null;
				}
			}

			public IFile resolveToFile(String identifier) {
				if ("layoutConf".equals(identifier)) {
					return getProject().getFile(LAYOUTCONF_FILE_NAME);
				} else {
					return null;
				}
			}
		});
	}

	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
		// Registers a LayoutConfigurationBuilder for this project as an extra builder.
		// buildResource itself does no work for Layout.xml.
		addExtraBuilder(new LayoutConfigurationBuilder(getProject()));
		tagProvider = new StyleAwareTagProvider(tagProvider, getProject());
		layoutTemplateProblemFinders = BuildContributions.getLayoutTemplateProblemFinders();
	}

	/**
	 * Markers are cleared only when the clean is not caused by deletion.
	 */
	protected void cleanProject(IProject project, boolean deletion, IProgressMonitor monitor) {
		if (!deletion) {
			WRMarker.clearAllProblems(project);
		}
	}

	/**
	 * Layout.xml counts only when its parent is the project itself; every other file counts by
	 * extension alone. For example, p/Layout.xml and p/a/x.template are affected, but
	 * p/a/Layout.xml is not.
	 */
	protected boolean isAffectedFile(IFile file) {
		if (LAYOUTCONF_FILE_NAME.equals(file.getName())) {
			return (file.getParent() instanceof IProject);
		} else {
			return TEMPLATE_FILE_EXT.equals(file.getFileExtension());
		}
	}

	/**
	 * The cached compiled template is evicted whether or not the file was deleted. An IOException
	 * from eviction is only logged as a warning.
	 */
	protected void cleanResource(IFile file, boolean deletion, IProgressMonitor monitor) {
		try {
			if (!deletion) {
				WRMarker.clearProblems(file);
			}
			GroovyHelper.REGISTRY.flushGroovyTemplate(file.getLocation().toFile(), GroovyHelper.CLASS_LOADER);
		} catch (IOException e) {
			Logs.logWarning(e, "Cannot clean removed template " + file.getFullPath().toString(),
					StylesPlugin.getDefault().getBundle());
		}
	}

	protected boolean buildResource(IFile file, IProgressMonitor monitor) {
		// Layout.xml passes isAffectedFile but is not compiled as a template, so it returns before
		// any marker is touched.
		if (LAYOUTCONF_FILE_NAME.equals(file.getName())) {
			return false;
		}
		// Cleared first, so each build reports only the current problems. This happens even when
		// the file no longer exists.
		WRMarker.clearProblems(file);
		if (file.exists()) {
			File ioFile = file.getLocation().toFile();
			try {
				try {
					// Evicting first makes getGroovyTemplate compile the current content rather
					// than return a stale cached template. A failed eviction is ignored.
					GroovyHelper.REGISTRY.flushGroovyTemplate(ioFile, GroovyHelper.CLASS_LOADER);
				} catch (IOException e) {
					// nothing to do there
				}
				GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(ioFile, tagProvider,
						GroovyHelper.CLASS_LOADER);
				WRMarker.addTemplateProblems(file, template.getProblems());
			} catch (TransformException e) {
				// When compilation fails, the problems carried by the exception become the
				// markers.
				WRMarker.addTemplateProblems(file, e.getProblems());
			}
			try {
				// The text is read once and shared by all finders. A read failure is logged and
				// skips every finder for this file.
				String source = Workspaces.asCharSource(file).read();
				for (TemplateProblemFinder problemFinder : layoutTemplateProblemFinders) {
					try {
						List<GroovyProblem> problems = problemFinder.findTemplateProblems(source);
						WRMarker.addTemplateProblems(file, problems);
					} catch (Exception e) {
						// Each finder is guarded on its own, so one failing finder does not stop
						// the rest. Its error is logged under the units plugin bundle.
						Logs.logError(e, "Error invoking layout template problem finder " + problemFinder,
								UnitsPlugin.getDefault().getBundle());
					}
				}
			} catch (IOException e) {
				Logs.logError(e, StylesPlugin.getDefault().getBundle());
			}
			// This holds once startupOnInitialize has wrapped the provider. The template then
			// depends on the root Layout.xml through the resolver's "layoutConf" id.
			if (this.tagProvider instanceof StyleAwareTagProvider) {
				// the template state depends on the layout configuration
				stateDependency("layoutConf", file);
			}
		}
		// Returns false on every path.
		return false;
	}

}
