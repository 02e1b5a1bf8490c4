/*
 * Validates the files of a components project during incremental builds and reports what it finds
 * as problem markers. Each changed file is sorted into one of three kinds and handed to a matching
 * helper. The kinds are Groovy templates, Component.xml or Event.xml definitions, and
 * Problems.groovy scripts. Template and definition checks combine the Groovy compiler's own
 * verification with problem finders loaded through BuildContributions. Definition files are walked
 * element by element, and subclasses decide which elements hold scripts, what extra per-element
 * checks run, and which identifiers are passed to stateDependency after each build. The three
 * helpers are created in startupOnInitialize, so building relies on that having run first.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.ScriptProblemFinder;
import com.cyderex.commons.transform.groovy.TemplateProblemFinder;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

abstract class AbstractComponentsProjectBuilder extends AbstractIncrementalBuilder {
	/**
	 * One helper per kind of file; these fields stay null until startupOnInitialize runs.
	 */
	private _TemplateFileBuilder fTemplateFileBuilder;
	private _ComponentFileBuilder fComponentFileBuilder;
	private _ProblemsFileBuilder fProblemsFileBuilder;
	
	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
		fTemplateFileBuilder = new _TemplateFileBuilder();
		// The subclass picks the definition helper, which decides which elements count as scripts
		// and what per-element checks run.
		fComponentFileBuilder = createComponentFileBuilder();
		fProblemsFileBuilder = new _ProblemsFileBuilder();
	}
	
	abstract _ComponentFileBuilder createComponentFileBuilder();
	
	@Override
	protected void cleanProject(final IProject project, final boolean removed, final IProgressMonitor monitor) {
		// Both marker kinds are cleared only while the project still exists; a removed project's
		// markers are left alone.
		if (!removed) {
			WRMarker.clearAllProblems(project);
			UnitsMarker.clearAllProblems(project);
		}
	}
	
	@Override
	protected boolean isAffectedFile(final IFile file) {
		// Each of the three checks requires the file to exist, so a deleted file is never reported
		// as affected by this method.
		if (_TemplateFileBuilder.isAffectedFile(file) || _ComponentFileBuilder.isAffectedFile(file) || _ProblemsFileBuilder.isAffectedFile(file)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void cleanResource(final IFile file, final boolean removed, final IProgressMonitor monitor) {
		// Only Problems.groovy and template files need work here; definition files get nothing,
		// since their build clears their markers itself.
		if (_ProblemsFileBuilder.isAffectedFile(file)) {
			if (!removed) {
				WRMarker.clearProblems(file);
			}
		} else if (_TemplateFileBuilder.isAffectedFile(file)) {
			if (!removed) {
				WRMarker.clearProblems(file);
			}
			try {
				// The cached compiled template is flushed even for a removed file, so a later
				// build compiles from disk again; an IOException here only logs a warning.
				GroovyHelper.REGISTRY.flushGroovyTemplate(file.getLocation().toFile(), GroovyHelper.CLASS_LOADER);
			} catch (IOException e) {
				Logs.logWarning(e, "Cannot clean removed template " + file.getFullPath().toString(), UnitsPlugin.getDefault().getBundle());
			}
		}
	}

	@Override
	protected boolean buildResource(final IFile file, final IProgressMonitor monitor) {
		if (_TemplateFileBuilder.isAffectedFile(file)) {
			fTemplateFileBuilder.build(file);
		} else if (_ComponentFileBuilder.isAffectedFile(file)) {
			fComponentFileBuilder.build(file);
			// These identifiers are filled by the subclass during the build call just above, so
			// they must be read after it; each is recorded against this definition file.
			final Collection<String> identifiers = fComponentFileBuilder.getDependencyIdentifiers();
			if (identifiers != null && !identifiers.isEmpty()) {
				for (final String id : identifiers) {
					stateDependency(id, file);
				}
				return false;
			}
		} else if (_ProblemsFileBuilder.isAffectedFile(file)) {
			fProblemsFileBuilder.build(file);
		}
		return false;
	}
	
	/**
	 * Checks one definition file by parsing it and confirming the root element matches the file
	 * name. It then visits every element depth-first, passing each to process and sending the text
	 * of script elements to the compiler and the contributed finders.
	 */
	protected abstract static class _ComponentFileBuilder {
		/**
		 * Element names whose text subclasses may treat as Groovy scripts, in addition to their
		 * own; matching is on the qualified name.
		 */
		protected static final Collection<String> COMMON_SCRIPT_QUALIFIED_NAMES = ImmutableSet.of("SuccessFlowCodes", "ErrorFlowCodes", "IsContextFreeComponent", "IsHistoryComponent", "IsMultiConditionComponent", "AutoExpand", "LayoutAttributes", "LayoutAttributeItem", "LayoutFields", "LayoutEvents", "I18NLabels", "SubmitLinkIds", "IsEnabled");
		
		/**
		 * Finders are instantiated once, when this helper is constructed in startupOnInitialize,
		 * and reused for every definition file.
		 */
		private final List<ScriptProblemFinder> fDefinitionScriptProblemFinder = BuildContributions.getComponentDefinitionScriptProblemFinders();
		
		abstract boolean isScript(Element e);
		
		/**
		 * The default null means no dependencies; buildResource reads this right after build, so a
		 * subclass has to fill it during build.
		 */
		public Collection<String> getDependencyIdentifiers() {
			return null;
		}
		
		private void build(final IFile definitionXMLFile) {
			// Markers are cleared before parsing, so a file that now fails to read shows only the
			// single read error.
			WRMarker.clearProblems(definitionXMLFile);
			UnitsMarker.clearProblems(definitionXMLFile);
			Element element;
			Class<? extends ITopPluginType<?, ?, ?>> classType;
			try {
				final SAXReader xmlReader = new SAXReader();
				final InputStream inStream = definitionXMLFile.getContents();
				final Document doc;
				try {
					doc = xmlReader.read(inStream);
				} finally {
					IOUtils.closeQuietly(inStream);
				}
				element = doc.getRootElement();
				final String fileName = definitionXMLFile.getName();
				// The file name picks the type class, and the root must match it. For example, an
				// Event.xml whose root is Component fails checkState, and that exception becomes
				// the same read-error marker as a parse failure.
				if ("Component.xml".equals(fileName)) {
					classType = IComponentType.class;
					Preconditions.checkState("Component".equals(element.getQualifiedName()));
				} else if ("Event.xml".equals(fileName)) {
					classType = IEventType.class;
					Preconditions.checkState("Event".equals(element.getQualifiedName()));
				} else {
					throw new RuntimeException("Unexpected file name " + fileName);
				}
			} catch (final Throwable t) {
				UnitsMarker.addProblem(definitionXMLFile, IMarker.SEVERITY_ERROR, "Error reading type file");
				return;
			}
			
			// The pre and post hooks bracket the walk, and the finally makes postBuildComponent
			// run even if process throws.
			preBuildComponent(definitionXMLFile);
			try {
				doProcess(classType, element, definitionXMLFile, fDefinitionScriptProblemFinder);
			} finally {
				postBuildComponent(definitionXMLFile);
			}
		}

		abstract void preBuildComponent(final IFile definitionXMLFile);

		abstract void postBuildComponent(final IFile definitionXMLFile);

		/**
		 * Pre-order recursion: process runs for every element, script or not, before its children,
		 * and the recursion is as deep as the XML nesting.
		 */
		private void doProcess(@Nonnull final Class<? extends ITopPluginType<?, ?, ?>> classType, final Element element, final IFile definitionXMLFile, final Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
			process(classType, element, definitionXMLFile, definitionScriptProblemFinder);
			if (isScript(element)) {
				processScriptText(element, definitionXMLFile, definitionScriptProblemFinder);
			}
			for (final Element child : Elements.elements(element)) {
				doProcess(classType, child, definitionXMLFile, definitionScriptProblemFinder);
			}
		}

		abstract void process(@Nonnull final Class<? extends ITopPluginType<?, ?, ?>> classType, final Element element, final IFile definitionXMLFile, final Collection<ScriptProblemFinder> definitionScriptProblemFinder);
		
		/**
		 * Problems from the compiler and from every finder go into one list, which becomes markers
		 * in a single call; a failing finder is logged and skipped without stopping the others.
		 */
		private void processScriptText(final Element scriptNode, final IFile componentXMLFile, final Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
			List<GroovyProblem> problems = Lists.newArrayList();
			
			final String scriptText = scriptNode.getText();
			try {
				final List<GroovyProblem> found = GroovyHelper.COMPILER.verifyScript(scriptText, null, null, null, null);
				if (found != null && !found.isEmpty()) {
					problems.addAll(found);
				}
			} catch (IOException e) {
				Logs.logError(e, "Error reading file to compile", UnitsPlugin.getDefault().getBundle());
			}
			for (final ScriptProblemFinder problemFinder : definitionScriptProblemFinder) {
				try {
					final List<GroovyProblem> found = problemFinder.findScriptProblems(scriptText);
					if (found != null && !found.isEmpty()) {
						problems.addAll(found);
					}
				} catch (Exception e) {
					Logs.logError(e, "Error invoking component definition script problem finder " + problemFinder, UnitsPlugin.getDefault().getBundle());
				}
			}
			
			if (problems != null && !problems.isEmpty()) {
				addScriptProblems(scriptNode, componentXMLFile, problems);
			}
		}
		
		/**
		 * Markers are anchored at the script element through NodeSlot, and the created markers are
		 * returned so an override can annotate them.
		 */
		IMarker[] addScriptProblems(final Element scriptNode, final IFile componentXMLFile, final List<GroovyProblem> problems) {
			return WRMarker.addScriptProblems(componentXMLFile, new NodeSlot(scriptNode), problems);
		}

		private static boolean isAffectedFile(final IFile file) {
			// Requires Project/Components or Events/<name>/Component.xml or Event.xml, with either
			// file name accepted under either folder name. For example,
			// Project/Components/Button/Component.xml matches, but
			// Project/Components/Component.xml does not, because its grandparent is the project
			// rather than a folder.
			if (file != null && file.exists() && ("Component.xml".equals(file.getName()) || "Event.xml".equals(file.getName())) && file.getParent().getParent() instanceof IFolder) {
				final IFolder parent = (IFolder) file.getParent().getParent();
				if (("Components".equals(parent.getName()) || "Events".equals(parent.getName())) && parent.getParent() instanceof IProject) {
					return true;
				}
			}
			return false;
		}
	}
	
	private static final class _TemplateFileBuilder {
		private final List<TemplateProblemFinder> fLogicTemplateProblemFinders = BuildContributions.getLogicTemplateProblemFinders();
		
		/**
		 * Markers are cleared once at the start, so problems from the registry compile and from
		 * every finder all accumulate on the file.
		 */
		private void build(final IFile templateFile) {
			WRMarker.clearProblems(templateFile);
			if (templateFile.exists()) {
				try {
					final GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(templateFile.getLocation().toFile(), null, GroovyHelper.CLASS_LOADER);
					WRMarker.addTemplateProblems(templateFile, template.getProblems());
				} catch (TransformException e) {
					WRMarker.addTemplateProblems(templateFile, e.getProblems());
				}
				
				try {
					// If the source cannot be read, none of the finders runs and only a log entry
					// is written.
					final String source = Workspaces.asCharSource(templateFile).read();
					for (final TemplateProblemFinder problemFinder : fLogicTemplateProblemFinders) {
						try {
							final List<GroovyProblem> problems = problemFinder.findTemplateProblems(source);
							WRMarker.addTemplateProblems(templateFile, problems);
						} catch (Exception e) {
							Logs.logError(e, "Error invoking logic template problem finder " + problemFinder, UnitsPlugin.getDefault().getBundle());
						}
					}
				} catch (IOException e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
				}
			}
		}

		private static boolean isAffectedFile(final IFile file) {
			// Any existing file with the extension template matches, wherever it lies in the
			// project.
			if (file != null && file.exists() && "template".equals(file.getFileExtension())) {
				return true;
			}
			return false;
		}
	}
	
	private static final class _ProblemsFileBuilder {
		/**
		 * The script is read straight from its file-system location, and every compiler problem
		 * becomes a marker on the file; read errors are only logged.
		 */
		private void build(final IFile problemsFile) {
			Reader reader = null;
			try {
				reader = new FileReader(problemsFile.getLocation().toFile());
				final List<GroovyProblem> problems = GroovyHelper.COMPILER.verifyScript(reader, null, null, null, null);
				WRMarker.addScriptProblems(problemsFile, problems);
			} catch (IOException e) {
				Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(reader);
			}
		}

		private static boolean isAffectedFile(final IFile file) {
			if (file != null && file.exists() && "Problems.groovy".equals(file.getName()) && file.getParent() instanceof IFolder) {
				final IFolder parent = (IFolder) file.getParent();
				// Matches Project/Components/<name>/Problems/Problems.groovy only if a
				// Component.xml exists beside the Problems folder, because
				// _ComponentFileBuilder.isAffectedFile checks existence; an Event.xml sibling
				// alone does not qualify.
				if (("Problems".equals(parent.getName())) && parent.getParent() instanceof IFolder && _ComponentFileBuilder.isAffectedFile(parent.getParent().getFile(new Path("Component.xml")))) {
					return true;
				}
			}
			return false;
		}
	}
	
}
