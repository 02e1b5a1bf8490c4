/*
 * Plug-in activator and entry point for components projects and validation rules across the three
 * project types. It lazily creates one ComponentsModel per type and keeps them in an immutable
 * map. Project queries, validation rule searches, listener registration and disposal are routed
 * through those models. Lookups that span types scan or concatenate the models in the order
 * WEB_OLD, WEB, MOBILE, and rule searches filter the combined rules with caller criteria. It also
 * records where a rule is stored, creates goto markers that point at rule elements, and works out
 * class-path folders for workspace or bundle projects.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteSource;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.core.resources.MarkerBuilder;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.Models;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class ComponentsCore
	extends Plugin {

	public static final String COMPONENTS_EXT_POINT_ID = "com.cyderex.ide.units.unitDefinition";
	public static final String COMPONENTS_CONF_ELEM_NAME = "units";

	public static final String GOTO_MARKER_TYPE = ComponentsCore.class.getPackage().getName() + ".goto";
	public static final String GOTO_MARKER_PATH_ATTRIBUTE = "path";

	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that window.
	 */
	private static ComponentsCore plugin;
	/**
	 * Null until first use; built once under the instance lock by getComponentsModels.
	 */
	private Map<ComponentsProjectType, ComponentsModel> fComponentsModelByType = null;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	public ComponentsCore() {
		super();
	}

	/**
	 * Synchronized so that concurrent first calls create only one set of models. The loop checks
	 * that each model reports the type it is keyed under and fails with IllegalStateException
	 * otherwise.
	 */
	private synchronized final Map<ComponentsProjectType, ComponentsModel> getComponentsModels() {
		if (this.fComponentsModelByType == null) {
			this.fComponentsModelByType = computeModels();
			Preconditions.checkNotNull(this.fComponentsModelByType);
			for (Map.Entry<ComponentsProjectType, ComponentsModel> entry : fComponentsModelByType.entrySet()) {
				Preconditions.checkState(entry.getKey() == entry.getValue().getComponentsProjectType());
			}
		}
		return this.fComponentsModelByType;
	}

	private static Map<ComponentsProjectType, ComponentsModel> computeModels() {
		return ImmutableMap.<ComponentsProjectType, ComponentsModel>builder()
			.put(ComponentsProjectType.WEB_OLD, new ComponentsModel(ComponentsProjectType.WEB_OLD))
			.put(ComponentsProjectType.WEB, new ComponentsModel(ComponentsProjectType.WEB))
			.put(ComponentsProjectType.MOBILE, new ComponentsModel(ComponentsProjectType.MOBILE))
			.build();
	}

	/**
	 * Fails with NullPointerException for a null type or a type with no model, instead of
	 * returning null.
	 */
	private ComponentsModel getComponentsModel(@Nonnull ComponentsProjectType type) {
		Preconditions.checkNotNull(type);
		final ComponentsModel componentsModel = getComponentsModels().get(type);
		Preconditions.checkNotNull(componentsModel, "Missing model for type %s", type);
		return componentsModel;
	}

	/**
	 * Asks each model in map order (WEB_OLD, WEB, MOBILE) and returns the first match, or null
	 * when no model knows the path.
	 */
	public IComponentsProject getComponentsProjectByAbsolutePath(String path) {
		for (ComponentsModel componentsModel : getAllComponentsModels()) {
			IComponentsProject prj = componentsModel.getComponentsProjectByAbsolutePath(path);
			if (prj != null) {
				return prj;
			}
		}
		return null;
	}

	private Collection<ComponentsModel> getAllComponentsModels() {
		return this.getComponentsModels().values();
	}

	////////////////////////////////////////////////////////////////////////////
	// Plugin methods
	////////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context)
			throws Exception {
		super.start(context);
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context)
			throws Exception {
		plugin = null;
		// The static reference is cleared before the models are disposed; if no model was
		// requested yet, this call creates them only to dispose them.
		for (ComponentsModel componentsModel : getAllComponentsModels()) {
			componentsModel.dispose();
		}
		super.stop(context);
	}

	public static ComponentsCore getDefault() {
		return plugin;
	}

	////////////////////////////////////////////////////////////////////////////
	// ComponentsCore methods
	////////////////////////////////////////////////////////////////////////////

	public Iterable<IComponentsProject> getAllProjects() {
		// Iterables.concat joins the three project lists as a view in the order WEB_OLD, WEB,
		// MOBILE.
		return Iterables.concat(
			getComponentsModel(ComponentsProjectType.WEB_OLD).getProjects(),
			getComponentsModel(ComponentsProjectType.WEB).getProjects(),
			getComponentsModel(ComponentsProjectType.MOBILE).getProjects()
			);
	}

	public Iterable<IComponentsProject> getProjects(@Nonnull ComponentsProjectType type) {
		return getComponentsModel(type).getProjects();
	}

	/**
	 * A null project list applies no filtering. Otherwise a project of the type is kept when it
	 * passes either the anyBundle predicate or the workspace predicate built from the given
	 * projects.
	 */
	public Iterable<IComponentsProject> filterProjects(@Nullable Iterable<IProject> projects, @Nonnull ComponentsProjectType type) {
		if (projects == null) {
			return getProjects(type);
		} else {
			return Iterables.filter(
				getProjects(type),
				Predicates.or(
					ComponentsProjectPredicates.anyBundle(),
					ComponentsProjectPredicates.workspace(projects)));
		}
	}

	/**
	 * Returns the first filtered project that passes the name predicate, or null when none does,
	 * because find is given a null default.
	 */
	public IComponentsProject findProject(String name, @Nullable Iterable<IProject> projects, @Nonnull ComponentsProjectType type) {
		return Iterables.find(
			filterProjects(projects, type),
			ComponentsProjectPredicates.name(name),
			null);
	}

	public Iterable<IValidationRule> getValidationRules(@Nonnull ComponentsProjectType type) {
		return getComponentsModel(type).getValidationRules();
	}

	public Iterable<IValidationRule> getAllValidationRules() {
		return Iterables.concat(
			getComponentsModel(ComponentsProjectType.WEB_OLD).getValidationRules(),
			getComponentsModel(ComponentsProjectType.WEB).getValidationRules(),
			getComponentsModel(ComponentsProjectType.MOBILE).getValidationRules());
	}

	/**
	 * The criteria object itself serves as the predicate, applied lazily over the rules of all
	 * three types.
	 */
	public Iterable<IValidationRule> findValidationRules(ValidationSearchCriteria criteria) {
		Preconditions.checkNotNull(criteria);
		return Iterables.filter(
			getAllValidationRules(),
			criteria);
	}

	/**
	 * Returns the first rule, in type order, that passes both the name predicate and the criteria,
	 * or null.
	 */
	public IValidationRule findValidationRule(String name, ValidationSearchCriteria criteria) {
		Preconditions.checkNotNull(criteria);
		Predicate<? super IValidationRule> predicate = Predicates.and(
			ValidationRulePredicates.name(name),
			criteria);
		return Iterables.find(getAllValidationRules(), predicate, null);
	}

	/**
	 * @param path slash-separated path: the validation rule name followed by sub-element names
	 */
	public ISubElement findSubElement(String path, ValidationSearchCriteria criteria) {
		Preconditions.checkNotNull(criteria);
		// Example: 'Rule/a/b' splits into [Rule, a, b]; the rule is looked up by name, then
		// sub-element a of the rule, then b under a. A path with only one name returns null.
		List<String> names = ImmutableList.copyOf(Splitter.on('/').split(path));
		if (names.size() > 1) {
			IValidationRule validationRule = findValidationRule(names.get(0), criteria);
			if (validationRule != null) {
				// For the second name only a direct sub-element of the rule counts; references are
				// followed only from the third name on.
				ISubElement subElem = validationRule.getSubElement(names.get(1));
				if (subElem != null) {
					// Each later step first tries a direct sub-element and, if there is none,
					// follows a sub-element reference with that name. A missing reference, or one
					// that points to no element, ends the walk with null.
					for (int i = 2; i < names.size(); i++) {
						String name = names.get(i);
						final ISubElement parentSubElem = subElem;
						subElem = parentSubElem.getSubElement(name);
						if (subElem == null) {
							ISubElementReference ref = parentSubElem.getSubElementReference(name);
							if (ref != null) {
								subElem = ref.getReferencedSubElement();
								if (subElem == null) {
									return null;
								}
							} else {
								return null;
							}
						}
					}
					return subElem;
				}
			}
		}
		return null;
	}

	/**
	 * Records the rule's storage as 'workspace:' plus the full path of the file's parent folder;
	 * for example, file /p/rules/r.xml gives 'workspace:/p/rules'.
	 */
	public void bind(IValidationRule rule, IFile file) {
		IModelUpdateSession session = rule.getDocument().startUpdate();
		try {
			StringBuilder storage = new StringBuilder();
			storage.append("workspace:");
			storage.append(file.getParent().getFullPath());
			session.setProperty(rule, IValidationRule.Storage.class, storage.toString());
		} finally {
			// Ending the update in finally keeps the document from being left in an open update
			// when setting the property throws.
			rule.getDocument().endUpdate();
		}
	}

	/**
	 * Records storage as 'bundle:', the bundle's symbolic name, a slash and the entry's folder;
	 * for example, entry rules/r.xml in bundle x.y gives 'bundle:x.y/rules'.
	 */
	public void bind(IValidationRule rule, BundleEntry fileEntry) {
		IModelUpdateSession session = rule.getDocument().startUpdate();
		try {
			StringBuilder storage = new StringBuilder();
			storage.append("bundle:");
			storage.append(fileEntry.getBundle().getSymbolicName());
			storage.append('/');
			storage.append(fileEntry.getPath().removeLastSegments(1));
			session.setProperty(rule, IValidationRule.Storage.class, storage.toString());
		} finally {
			rule.getDocument().endUpdate();
		}
	}

	/**
	 * Workspace rules get the marker on their folder, and bundle rules, which have no workspace
	 * resource, get it on the workspace root. Both carry the element's unique XML path in the path
	 * attribute, and a rule with neither location yields null.
	 */
	public IMarker newGotoMarker(IValidationElement elem) throws CoreException {
		if (elem.getValidationRule().getWorkspaceFolder() != null) {
			return MarkerBuilder.on(
				elem.getValidationRule().getWorkspaceFolder(),
				GOTO_MARKER_TYPE)
				.attribute(GOTO_MARKER_PATH_ATTRIBUTE, Models.getUniqueXmlPath(elem))
				.build();
		} else if (elem.getValidationRule().getBundleEntry() != null) {
			return MarkerBuilder.on(
				Workspaces.getRoot(),
				GOTO_MARKER_TYPE)
				.attribute(GOTO_MARKER_PATH_ATTRIBUTE, Models.getUniqueXmlPath(elem))
				.build();
		} else {
			return null;
		}
	}

	/**
	 * The listener is added to every model, so it hears changes for all project types;
	 * removeModelChangedListener likewise removes it from each model.
	 */
	public void addModelChangedListener(IComponentsModelChangedListener listener) {
		for (ComponentsModel componentsModel : getAllComponentsModels()) {
			componentsModel.addModelChangedListener(listener);
		}
	}

	public void removeModelChangedListener(IComponentsModelChangedListener listener) {
		for (ComponentsModel componentsModel : getAllComponentsModels()) {
			componentsModel.removeModelChangedListener(listener);
		}
	}

	/**
	 * Returns at most one folder. A workspace project gives its Java output folder when that
	 * exists on disk, and a JavaModelException leaves the list empty. A bundle project uses the
	 * output entry of a bundled .classpath file. Without that file it uses an entry built from
	 * substringAfterLast of the symbolic name plus '-units', falling back to the bundle root. Read
	 * or parse errors leave the list empty.
	 */
	public static List<File> getClassPathFiles(final IComponentsProject project) {
		List<File> files = new ArrayList<>(1);
		if (project.getWorkspaceProject() != null) {
			final IProject wsProject = project.getWorkspaceProject();
			final IJavaProject javaProject = JavaCore.create(wsProject);
			try {
				final IPath projectRelPath = javaProject.getOutputLocation();
				// The output location is a workspace path, so it is resolved from the workspace
				// root before being turned into a filesystem path.
				final IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(projectRelPath);
				if (res != null) {
					final String fsPath = res.getLocation().toOSString();
					File outputDir = new File(fsPath);
					if (outputDir.exists() && outputDir.isDirectory()) {
						files.add(outputDir);
					}
				}						
			} catch (JavaModelException e) {
				//ignore this
			}
		} else  {
			final Bundle bundle = project.getBundle(); 
			if (bundle != null) {
				final URL classpathURL = bundle.getEntry(".classpath");
				if (classpathURL != null) {
					ByteSource input = Bundles.asByteSource(bundle, ".classpath");
					//TODO: read classpath according with bundle classpath informations
					try {
						Document doc = Documents.parse(input, new FastDocumentFactory.Builder().build());
						// valueOf yields an empty string when no output entry matches, which the
						// following check treats as no output folder.
						String outputPath = doc.valueOf("/classpath/classpathentry[@kind = 'output']/@path");
						if (!outputPath.equals("") && bundle.getEntry(outputPath) != null) {
							// FileLocator.resolve turns the bundle URL into a file URL so the
							// folder can be tested on disk.
							URL url = FileLocator.resolve(bundle.getEntry(outputPath));
							File file = new File(url.getFile());
							if (file.exists()) {
								files.add(file);
							}
						}
					} catch (IOException e) {
					} catch (DocumentException e) {
					}
				} else {
					try {
						String name = Strings2.substringAfterLast(bundle.getSymbolicName(), ".");
						URL binEntry = bundle.getEntry(name + "-units");
						if (binEntry == null) {
							binEntry = bundle.getEntry("/");
						}
						URL url = FileLocator.resolve(binEntry);
						File file = new File(url.getFile());
						if (file.exists()) {
							files.add(file);
						}
					} catch (IOException e) {
					}
				}
			}				
		} 
		return files;
	}

	/**
	 * Derives the names for a generated JavaScript service from a component and its workspace
	 * project. The package comes from the project name, the service name from the component name
	 * plus an ending token, and the file is src/<package>/<service>.js in that project. For
	 * example, if the helpers return p and Foo and the token is Service, fullName is p.FooService
	 * and the file is src/p/FooService.js.
	 */
	public static final class ServiceInfo {

		public final String fullName;
		public final String packageName;
		public final String serviceName;
		public final IFile serviceFile;
		private String asString;

		////////////////////////////////////////////////////////////////////////////
		// Constructors
		////////////////////////////////////////////////////////////////////////////

		public ServiceInfo(String componentName, IProject componentsProject, String endingToken) {
			super();
			packageName = ClassHelper.toValidPackageName(componentsProject.getName());
			// A null or empty name from the helpers fails with IllegalStateException.
			Preconditions.checkState(!Strings.isNullOrEmpty(packageName));
			serviceName = ClassHelper.toValidClassName(componentName) + endingToken;
			Preconditions.checkState(!Strings.isNullOrEmpty(serviceName));
			fullName = packageName + '.' + serviceName;
			// The package name is used as a single folder name, so a dotted package a.b gives
			// folder src/a.b, not src/a/b.
			serviceFile = componentsProject.getFolder("src")
				.getFolder(packageName)
				.getFile(serviceName + ".js");
		}

		////////////////////////////////////////////////////////////////////////////
		// ServiceInfo methods
		////////////////////////////////////////////////////////////////////////////

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj instanceof ServiceInfo) {
				ServiceInfo other = (ServiceInfo) obj;
				// Equality needs both fullName and serviceFile while hashCode uses fullName alone,
				// which still gives equal objects equal hashes.
				return 	Objects.equal(this.fullName, other.fullName)
					&& 	Objects.equal(this.serviceFile, other.serviceFile);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(
				fullName);
		}

		private String computeAsString() {
			return this.getClass().getSimpleName() + ": " + serviceFile;
		}

		@Override
		public final String toString() {
			// Computed on the first call and cached in asString for later calls.
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}

}
