/*
 * Adds native-plugin checks for mobile components projects to the shared definition validation.
 * Every RequiredPlugin element's localId is checked against the plugin instances the model reports
 * as available to that component or event type. That available set is computed at the first
 * RequiredPlugin of a build and cached until the build's post hook. Local instances found along
 * the way become the identifiers passed to stateDependency, and script markers on
 * RequirementCondition elements carry the parent's localId.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.commons.transform.groovy.ScriptProblemFinder;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.MobileExplorer;
import com.cyderex.model.query.mobile.NativePluginsExplorer;
import com.cyderex.model.query.mobile.nativ.ComponentPluginInstance;
import com.cyderex.model.query.mobile.nativ.LocalPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class MobileComponentsBuilder extends AbstractComponentsProjectBuilder {
	public static final String ID = "com.cyderex.ide.units.mobilecomponentsbuilder";

	public MobileComponentsBuilder() {
		setResolver(new IResourceResolver() {
			@Override
			public IFile resolveToFile(final String identifier) {
				final String fileName = ComponentPluginInstance.resolveDefinitionFileName(identifier);
				return getProject().getFile(new Path("NativePlugins/" + fileName));
			}
			
			@Override
			public String resolveToIdentifier(final IFile file) {
				return ComponentPluginInstance.resolveLocalIdentifier(file.getName());
			}
		});
	}
	
	@Override
	protected boolean isAffectedFile(final IFile file) {
		if (super.isAffectedFile(file)) {
			return true;
		}
		// A file directly in a root-level NativePlugins folder counts even if deleted, since no
		// existence check is made here; buildResource has no branch for such files, so building
		// one does nothing.
		final IContainer parent = file.getParent();
		if (parent instanceof IFolder && parent.getParent() instanceof IProject && "NativePlugins".equals(parent.getName())) {
			return true;
		}
		return false;
	}

	@Override
	_ComponentFileBuilder createComponentFileBuilder() {
		return new _MobileComponentFileBuilder();
	}
	
	private static final class _MobileComponentFileBuilder extends _ComponentFileBuilder {
		/**
		 * Available local identifiers per definition file; an entry only lives between
		 * preBuildComponent and postBuildComponent of one build.
		 */
		private final Map<IFile, Collection<String>> fAvailablePluginInstancesLocalIdentifiers = Maps.newHashMap();
		/**
		 * Identifiers of local plugin instances met while filling the cache; cleared at each build
		 * start and read by buildResource afterwards.
		 */
		private final Collection<String> fDependencyIdentifiers = Sets.newHashSet();
		
		public Collection<String> getDependencyIdentifiers() {
			return Collections.unmodifiableCollection(fDependencyIdentifiers);
		}
		
		boolean isScript(final Element element) {
			final String qualifiedName = element.getQualifiedName();
			// RequirementCondition is added to the shared names only for mobile; the text of any
			// matching element is compiled as Groovy.
			if ("RequirementCondition".equals(qualifiedName) || COMMON_SCRIPT_QUALIFIED_NAMES.contains(qualifiedName)) {
				return true;
			}
			return false;
		}

		void process(@Nonnull final Class<? extends ITopPluginType<?, ?, ?>> classType, final Element element, final IFile definitionXMLFile, final Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
			// Only RequiredPlugin elements get the extra check here; the script check for every
			// element runs separately in doProcess.
			if ("RequiredPlugin".equals(element.getQualifiedName())) {
				processRequiredPluginId(classType, element, definitionXMLFile, definitionScriptProblemFinder);
			}
		}
		
		private void processRequiredPluginId(@Nonnull final Class<? extends ITopPluginType<?, ?, ?>> classType, final Element requiredPluginElement, final IFile definitionXMLFile, final Collection<ScriptProblemFinder> definitionScriptProblemFinder) {
			final String id = requiredPluginElement.attributeValue("localId");
			final Collection<String> availablePluginInstancesLocalIdentifiers = getAvailablePluginInstancesLocalIdentifiers(definitionXMLFile, classType);
			// A missing localId attribute yields null, which is never in the set, so it is
			// reported with null in the message.
			if (availablePluginInstancesLocalIdentifiers.contains(id)) {
				return;
			}
			final IMarker marker = UnitsMarker.addProblem(definitionXMLFile, IMarker.SEVERITY_ERROR, "Invalid native plugin local identifier: " + id);
			// The identifier is stored on the marker itself so it can be read back from the marker
			// later.
			UnitsMarker.addRequiredNativePluginLocalIdentifier(marker, id);
		}

		private Collection<String> getAvailablePluginInstancesLocalIdentifiers(final IFile definitionXMLFile, @Nonnull final Class<? extends ITopPluginType<?, ?, ?>> classType) {
			Collection<String> availablePluginInstancesLocalIdentifiers = fAvailablePluginInstancesLocalIdentifiers.get(definitionXMLFile);
			if (availablePluginInstancesLocalIdentifiers == null) {
				final IPath location = definitionXMLFile.getLocation();
				// Without a local file-system location nothing is looked up, and the empty set is
				// cached, so every RequiredPlugin in that file is reported.
				if (location != null) {
					availablePluginInstancesLocalIdentifiers = Sets.newHashSet();
					try {
						final File file = definitionXMLFile.getLocation().toFile();
						// For Project/Components/Button/Component.xml, pluginName is Button.
						final String pluginName = file.getParentFile().getName();
						// the components project directory lies three levels above the definition file
						final File projectDir = file.getParentFile().getParentFile().getParentFile();
						final Context context = Context.builder(ApplicationType.MOBILE).build();
						// Plugins are searched in this project's directory and in the built-in
						// mobile components directory.
						context.setComponentsPluginDirs(ImmutableSet.of(projectDir, ComponentsProjectType.MOBILE.getBuiltinDirectory()));
						final NativePluginsExplorer nativePluginsExplorer = ((MobileExplorer) context.getExplorer()).nativePlugins();
						
						Collection<PluginInstance> collection;
						// build sets classType from the file name, so only these two values arrive
						// here.
						if (classType == IComponentType.class) {
							collection = nativePluginsExplorer.getAvailableToComponentType(pluginName);
						} else if (classType == IEventType.class) {
							collection = nativePluginsExplorer.getAvailableToEventType(pluginName);
						} else {
							throw new RuntimeException("Unexpected class type " + classType);
						}
						for (final PluginInstance pluginInstance : collection) {
							final String id = pluginInstance.getLocalIdentifier();
							// Only local instances become dependencies, but every available
							// instance, local or not, counts as a valid id.
							if (pluginInstance instanceof LocalPluginInstance) {
								fDependencyIdentifiers.add(id);
							}
							// A duplicate id makes checkState throw; the catch then logs it and
							// adds an error marker, and ids gathered before it stay in both
							// collections.
							Preconditions.checkState(!availablePluginInstancesLocalIdentifiers.contains(id));
							availablePluginInstancesLocalIdentifiers.add(id);
						}
					} catch (Exception exception) {
						Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
						UnitsMarker.addProblem(definitionXMLFile, IMarker.SEVERITY_ERROR, "Error retrieving available native plugins");
					}
					availablePluginInstancesLocalIdentifiers = Collections.unmodifiableCollection(availablePluginInstancesLocalIdentifiers);
				} else if (availablePluginInstancesLocalIdentifiers == null) {
					availablePluginInstancesLocalIdentifiers = Collections.emptySet();
				}
				Preconditions.checkNotNull(availablePluginInstancesLocalIdentifiers);
				fAvailablePluginInstancesLocalIdentifiers.put(definitionXMLFile, availablePluginInstancesLocalIdentifiers);
			}
			return availablePluginInstancesLocalIdentifiers;
		}

		@Override
		void preBuildComponent(final IFile componentXMLFile) {
			// Clearing here keeps one definition file's dependencies out of the next file's, and
			// dropping the entry makes the set be recomputed from the current plugin files.
			fDependencyIdentifiers.clear();
			fAvailablePluginInstancesLocalIdentifiers.remove(componentXMLFile);
		}

		@Override
		void postBuildComponent(final IFile componentXMLFile) {
			// Dropping the entry after the walk stops the map from growing across builds, while
			// fDependencyIdentifiers stays filled for buildResource to read.
			fAvailablePluginInstancesLocalIdentifiers.remove(componentXMLFile);
		}
		
		@Override
		IMarker[] addScriptProblems(final Element scriptNode, final IFile componentXMLFile, final List<GroovyProblem> problems) {
			final IMarker[] markers = super.addScriptProblems(scriptNode, componentXMLFile, problems);
			// For a RequirementCondition, the localId attribute of its parent element is attached
			// to each new marker; markers on other script elements are returned unchanged.
			if ("RequirementCondition".equals(scriptNode.getQualifiedName()) && markers != null && markers.length > 0) {
				for (final IMarker marker : markers) {
					UnitsMarker.addRequiredNativePluginLocalIdentifier(marker, scriptNode.getParent().attributeValue("localId"));
				}
				return markers;
			}
			return markers;
		}
		
	}
	
}
