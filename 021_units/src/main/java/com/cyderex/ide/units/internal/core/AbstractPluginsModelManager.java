/*
 * Keeps an in-memory model of component and event type definitions up to date. The definitions are
 * read from plug-in bundles that contribute to the unit definition extension point, and from
 * workspace projects that carry the project type's nature. The constructor loads bundle
 * contributions first, then workspace projects, and only then subscribes to post-change and
 * pre-close workspace events. A resource delta visitor routes projects, folders and files to
 * handlers, which change the model and queue element deltas in one shared list. After each event
 * the queued deltas go out as a single change event to a snapshot of the registered listeners.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentModelChangedEvent;
import com.cyderex.ide.units.core.ComponentModelElementDelta;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginsModelManager;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

abstract class AbstractPluginsModelManager implements IPluginsModelManager {
	static {
		Preconditions.checkState("com.cyderex.ide.units.unitDefinition"
				.equals("com.cyderex.ide.units.unitDefinition"));
	}

	/**
	 * Matches names ending in ".png", case-sensitively, and ignores the directory argument, which
	 * is why the workspace checks call it with a null directory.
	 */
	private static final FilenameFilter PNG_FILE_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".png");
		}
	};
	/**
	 * Extension of component layout template files: the component layout suffix, a dot, then
	 * "template". The workspace checks also demand a dot before this whole extension.
	 */
	private static final String COMPONENT_LAYOUT_FILE_EXT = new StringBuilder()
			.append(LayoutType.COMPONENT.getFileSuffix()).append('.')
			.append("template").toString();
	/**
	 * Filters plug-in directory entries by name suffix. Unlike the workspace checks, it does not
	 * require a dot in front of the extension.
	 */
	private static final FileFilter COMPONENT_LAYOUT_FILTER = new SuffixFileFilter(
			COMPONENT_LAYOUT_FILE_EXT);

	/**
	 * The single model that the builders, the project factory and every handler below read and
	 * write.
	 */
	protected final PluginsModel componentsModel;
	private final ComponentsProjectType type;
	/**
	 * Element deltas queued by the add, remove, update and configure methods while one workspace
	 * event is handled. processModelChanges copies this list into an event and clears it. No lock
	 * guards it.
	 */
	private final List<ComponentModelElementDelta> deltas = Lists
			.newArrayList();
	/**
	 * Registered listeners, guarded by this object's monitor in add, remove and the snapshot taken
	 * before notifying.
	 */
	private final List<IComponentModelChangedListener> listeners = Lists
			.newArrayList();

	/**
	 * Delegates each delta node to doVisit. The returned boolean tells the workspace whether to
	 * visit that node's children.
	 */
	private final IResourceDeltaVisitor fResourceDeltaVisitor = new IResourceDeltaVisitor() {
		public boolean visit(IResourceDelta delta) throws CoreException {
			return AbstractPluginsModelManager.this.doVisit(delta);
		}
	};
	private final IResourceChangeListener fResourceChangeListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			doResourceChanged(event);
		}
	};

	/**
	 * Java runs the field initializers, builders and typeBuilders included, before this body, so
	 * they are ready for the initializers here. The model must exist before either initializer,
	 * because both factory calls and the builders use it. Initial loading queues no deltas, and
	 * the listener is registered only after the model is filled.
	 */
	public AbstractPluginsModelManager(ComponentsProjectType type) {
		this.type = Preconditions.checkNotNull(type);
		componentsModel = new PluginsModel(type);

		initializePluginProjects();
		initializeWorkspaceProjects();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				fResourceChangeListener,
				IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE);
	}

	/**
	 * Describes one kind of definition: a container folder name, and the file name that marks a
	 * child of that container as a type. For example, Components/Button/Component.xml makes Button
	 * a component type.
	 */
	private abstract class DefinitionBuilder<T extends ITopPluginType<?, ?, ?>> {
		final String definitionsDirName;
		final String definitionFileName;

		public DefinitionBuilder(String definitionsDirName,
				String definitionFileName) {
			this.definitionsDirName = definitionsDirName;
			this.definitionFileName = definitionFileName;
		}

		/**
		 * Builds a type from a directory inside a plug-in bundle.
		 */
		abstract T build(File dir, IUnitProject unitProject);

		/**
		 * Builds a type from a workspace folder.
		 */
		abstract T build(IFolder folder, IUnitProject unitProject);

		/**
		 * Plain file-system test used for bundle contents. The directory's parent must carry the
		 * container name, and the definition file must exist inside it. The project nature is not
		 * checked here. Example: .../Events/Click holding Event.xml gives true.
		 */
		final boolean isDefinitionTypeDir(File dir) {
			if (!dir.isDirectory()) {
				return false;
			}
			if (!dir.getParentFile().getName().equals(definitionsDirName)) {
				return false;
			}
			File definition = new File(dir, definitionFileName);
			if (!definition.isFile() || !definition.exists()) {
				return false;
			}
			return true;
		}

		/**
		 * True only for a folder with the container name that sits directly in a project having
		 * this manager's nature.
		 */
		final boolean isDefinitionsContainerFolder(IFolder folder) {
			if (!folder.getName().equals(definitionsDirName)) {
				return false;
			}
			if (!(folder.getParent() instanceof IProject)) {
				return false;
			}
			return acceptProject(((IProject) folder.getParent()));
		}

		/**
		 * True when the folder's parent is a definitions container and the definition file
		 * currently exists in the workspace. For example, /P/Components/Button needs
		 * /P/Components/Button/Component.xml.
		 */
		final boolean isDefinitionTypeFolder(IFolder folder) {
			if (!(folder.getParent() instanceof IFolder)) {
				return false;
			}
			boolean test = isDefinitionsContainerFolder(((IFolder) folder
					.getParent()));
			if (!test) {
				return false;
			}
			return folder.getFile(definitionFileName).exists();
		}
	}

	/**
	 * Component types live under "Components" and are marked by "Component.xml". The directory
	 * variant names the type after the directory; the folder variant passes the folder and its
	 * local location.
	 */
	private final DefinitionBuilder<IComponentType> componentTypeBuilder = new DefinitionBuilder<IComponentType>(
			"Components", "Component.xml") {
		@Override
		IComponentType build(File dir, IUnitProject unitProject) {
			return new ComponentType(dir.getName(), dir, componentsModel,
					unitProject);
		}

		@Override
		IComponentType build(IFolder folder, IUnitProject unitProject) {
			return new ComponentType(folder, folder.getLocation().toFile(),
					componentsModel, unitProject);
		}
	};

	/**
	 * Event types live under "Events" and are marked by "Event.xml". They are built the same way
	 * as component types.
	 */
	private final DefinitionBuilder<IEventType> eventTypeBuilder = new DefinitionBuilder<IEventType>(
			"Events", "Event.xml") {
		@Override
		IEventType build(File dir, IUnitProject unitProject) {
			return new EventType(dir.getName(), dir, componentsModel,
					unitProject);
		}

		@Override
		IEventType build(IFolder folder, IUnitProject unitProject) {
			return new EventType(folder, folder.getLocation().toFile(),
					componentsModel, unitProject);
		}
	};

	/**
	 * Every scan, lookup and classification loop tries these builders in this order, component
	 * first.
	 */
	private final DefinitionBuilder<? extends ITopPluginType<?, ?, ?>>[] typeBuilders = new DefinitionBuilder<?>[] {
			componentTypeBuilder, eventTypeBuilder };

	@Override
	public final ComponentsProjectType getComponentsProjectType() {
		return type;
	}

	/**
	 * Adds each workspace project with the nature. No deltas are queued, since this runs during
	 * construction.
	 */
	private void initializeWorkspaceProjects() {
		for (IProject prj : Workspaces.getRoot().getProjects()) {
			if (acceptProject(prj)) {
				addComponentProject(prj, false);
			}
		}
	}

	/**
	 * For each configuration element, a project is created from the contributing bundle and added
	 * to the model. Then each builder's container in that bundle is scanned for type directories.
	 * Each type found is parsed, and its PNG icons and layout names are registered. Errors are
	 * logged per contributor or per type directory, and the loop moves on.
	 */
	private void initializePluginProjects() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("com.cyderex.ide.units.unitDefinition");
		// With no such extension point registered, no bundle definitions are loaded.
		if (point == null) {
            return;
        }

		IConfigurationElement[] configurationElements = ExtensionPoints
				.getConfigurationElements(
						"com.cyderex.ide.units.unitDefinition", "units", null);
		for (IConfigurationElement configurationElement : configurationElements) {
			IContributor contr = configurationElement.getContributor();
			// The contributing bundle is looked up by the contributor's name and used both by the
			// factory and for the entry lookups below.
			Bundle pluginBundle = Platform.getBundle(contr.getName());
			AbstractComponentsProject project;
			try {
				project = ComponentsProjectFactory.create(pluginBundle,
						componentsModel, configurationElement);
			} catch (IOException e) {
				Logs.logError(
						e,
						"Could not read definitions from plug-in: "
								+ contr.getName(),
						UnitsPlugin.getDefault().getBundle());
				continue;
			}
			// A null project means the factory produced nothing for this element, so its
			// definitions are skipped.
			if (project == null) {
				continue;
			}
			componentsModel.addProject(project);

			for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
				URL url;
				try {
					// getEntry returns null when the bundle has no such container, and resolve
					// turns the bundle URL into a platform URL. A resolved path that is not a
					// directory on disk is skipped at the isDirectory check below.
					url = pluginBundle.getEntry(builder.definitionsDirName);
					if (url == null) {
						continue;
					}
					url = FileLocator.resolve(url);
				} catch (Exception e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
					continue;
				}

				File definitionsDir = new File(url.getFile());
				if (!definitionsDir.isDirectory()) {
					continue;
				}
				for (File dir : definitionsDir.listFiles()) {
					if (builder.isDefinitionTypeDir(dir)) {
						try {
							ITopPluginType<?, ?, ?> type = builder.build(dir,
									project);
							// The type joins the project before its definition is parsed. If a
							// later step throws, the type stays in the project.
							project.addTopPluginType(type);
							// Parses the definition file from disk without queuing deltas.
							configure(type, dir, false);
							File images = new File(dir, "Images");
							if (images.exists() && images.isDirectory()) {
								for (File image : images.listFiles(PNG_FILE_FILTER)) {
									componentsModel.registerIcon(type, image);
								}
							}
							File layout = new File(dir, "Layout");
							if (layout.exists() && layout.isDirectory()) {
								for (File layoutFile : layout
										.listFiles(COMPONENT_LAYOUT_FILTER)) {
									// The suffix filter also accepts directories whose names
									// match, so only regular files become layout names.
									if (!layoutFile.isFile()) {
										continue;
									}
									// The layout name is the file name with its last 14 characters
									// cut off. Every layout handler applies the same cut, so names
									// added here match those removed later.
									String layoutName = layoutFile.getName();
									((AbstractTopPluginType<?, ?, ?>) type)
											.addLayoutName(layoutName
													.substring(
															0,
															layoutName.length() - 14));
								}
								// Runs only when a Layout directory exists, and reads
								// Layout/Layout.xml inside it if present.
								configureLayout(
										(AbstractTopPluginType<?, ?, ?>) type,
										dir, false);
							}
						} catch (Exception e) {
							// A failure in one type directory is logged with the contributor's
							// name, and the remaining directories are still processed.
							Logs.logError(
									e,
									"Could not read definitions from plug-in: "
											+ contr.getName(),
									UnitsPlugin.getDefault().getBundle());
						}
					}
				}
			}
		}
	}

	@Override
	public void shutdown() {
		// Unsubscribes the listener added in the constructor. Model changes after this point are
		// no longer tracked.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(
				fResourceChangeListener);
	}

	@Override
	public IPluginModel getUnitModel() {
		return componentsModel;
	}

	/**
	 * POST_CHANGE walks the whole delta tree; PRE_CLOSE carries the project about to be closed or
	 * deleted, which is removed from the model. Both cases flush the queued deltas. A visitor
	 * failure is logged first, so deltas queued before it still go out.
	 */
	private void doResourceChanged(IResourceChangeEvent event) {
		switch (event.getType()) {
		case IResourceChangeEvent.POST_CHANGE:
			try {
				event.getDelta().accept(fResourceDeltaVisitor);
			} catch (CoreException cEx) {
				Logs.logError(cEx, UnitsPlugin.getDefault().getBundle());
			}
			processModelChanges();
			break;
		case IResourceChangeEvent.PRE_CLOSE: {
			IProject project = (IProject) event.getResource();
			removeProject(project);
			processModelChanges();
			break;
		}
		}
	}

	/**
	 * Creates the project through the factory, adds it to the model, and sets its external name
	 * from the manifest. It then builds every type found under the containers. A type is added
	 * only when its definition file could be opened. With registerDelta, one ADDED delta is queued
	 * for the project and none for its types.
	 */
	private void addComponentProject(IProject project, boolean registerDelta) {
		AbstractComponentsProject componentsProject;
		try {
			componentsProject = ComponentsProjectFactory.create(project,
					componentsModel);
		} catch (IOException e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			return;
		}
		if (componentsProject == null) {
			return;
		}
		componentsModel.addProject(componentsProject);
		// Must run after addProject, because updateExternalName finds the project through the
		// model.
		updateExternalName(project.getFile(new Path("META-INF/MANIFEST.MF")),
				false);
		for (ITopPluginType<?, ?, ?> topPluginType : findTopPluginTypes(componentsProject)) {
			// True whenever the definition file was accessible and opened, even if its XML then
			// failed to parse, which is only logged.
			boolean parsed = configure(topPluginType, false);
			if (parsed) {
				componentsProject.addTopPluginType(topPluginType);
				// A CoreException while listing Images or Layout members is swallowed, leaving
				// that type without icons or layout names.
				IFolder imagesFolder = topPluginType.getFolder().getFolder(
						"Images");
				if (imagesFolder.isAccessible()) {
					try {
						for (IResource member : imagesFolder.members()) {
							if (member instanceof IFile
									&& member.isAccessible()
									&& PNG_FILE_FILTER.accept(null,
											member.getName())) {
								componentsModel.registerIcon(topPluginType,
										(IFile) member);
							}
						}
					} catch (CoreException e) {
					}
				}
				IFolder layoutFolder = topPluginType.getFolder().getFolder(
						"Layout");
				if (layoutFolder.isAccessible()) {
					try {
						for (IResource member : layoutFolder.members()) {
							if (member instanceof IFile) {
								IFile layoutFile = (IFile) member;
								String name = layoutFile.getName();
								if (name.endsWith('.'
										+ COMPONENT_LAYOUT_FILE_EXT)) {
									((AbstractTopPluginType<?, ?, ?>) topPluginType)
											.addLayoutName(name
													.substring(
															0,
															name.length() - 14));
								}
							}
						}
						// Reads Layout/Layout.xml once the layout names are collected; nothing is
						// queued.
						setLayoutConfiguration(
								(AbstractTopPluginType<?, ?, ?>) topPluginType,
								false);
					} catch (CoreException e) {
					}
				}
			}
		}

		if (registerDelta) {
			deltas.add(new ComponentModelElementDelta(componentsProject, ComponentModelElementDelta.ADDED));
		}
	}

	/**
	 * Handles a type folder appearing in the workspace. Its project is the folder's grandparent,
	 * for example /P/Components/Button gives P, and must already be in the model. The type is
	 * built, parsed, given its icons, added to the project, given its layout names, and reported
	 * with an ADDED delta. The type is added even when its definition could not be read.
	 */
	private void addTopPluginType(IFolder folder,
			DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder) {
		IProject project = (IProject) folder.getParent().getParent();
		AbstractComponentsProject unitProject = (AbstractComponentsProject) componentsModel
				.getElementByResource(project);
		AbstractTopPluginType<?, ?, ?> topPluginType = (AbstractTopPluginType<?, ?, ?>) builder
				.build(folder, unitProject);
		configure(topPluginType, false);
		IFolder imagesFolder = folder.getFolder("Images");
		if (imagesFolder.isAccessible()) {
			try {
				for (IResource member : imagesFolder.members()) {
					if (member instanceof IFile && member.isAccessible()
							&& PNG_FILE_FILTER.accept(null, member.getName())) {
						componentsModel
								.registerIcon(topPluginType, (IFile) member);
					}
				}
			} catch (CoreException e) {
			}
		}
		unitProject.addTopPluginType(topPluginType);

		IFolder layoutFolder = topPluginType.getFolder().getFolder("Layout");
		if (layoutFolder.isAccessible()) {
			try {
				for (IResource member : layoutFolder.members()) {
					if (member instanceof IFile) {
						IFile layoutFile = (IFile) member;
						String name = layoutFile.getName();
						if (name.endsWith('.' + COMPONENT_LAYOUT_FILE_EXT)) {
							topPluginType.addLayoutName(name.substring(0, name
									.length() - 14));
						}
					}
				}
				setLayoutConfiguration(
						(AbstractTopPluginType<?, ?, ?>) topPluginType, false);
			} catch (CoreException e) {
			}
		}
		deltas.add(new ComponentModelElementDelta(topPluginType, ComponentModelElementDelta.ADDED));
	}

	/**
	 * For an added Images/x.png, the grandparent folder is the type folder. The icon is registered
	 * there and the type is reported as CHANGED.
	 */
	private void addIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(unitFolder);
		componentsModel.registerIcon(type, file);
		deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
	}

	/**
	 * The layout file sits in Layout under the type folder. Its name is cut as in the other layout
	 * handlers, and the type is reported as CHANGED.
	 */
	private void addLayoutFile(IFile file) {
		IFolder folder = (IFolder) file.getParent().getParent();
		AbstractTopPluginType<?, ?, ?> type = (AbstractTopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(folder);
		String name = file.getName();
		type.addLayoutName(name.substring(0, name.length() - 14));
		deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
	}

	/**
	 * Projects unknown to the model are ignored. Images and types are cleared only when the model
	 * reports that it actually removed the project. The type list is copied first because
	 * removeTopPluginType changes it during the loop.
	 */
	private void removeProject(IProject project) {
		AbstractComponentsProject unitProject = (AbstractComponentsProject) componentsModel
				.getElementByResource(project);
		if (unitProject != null) {
			if (componentsModel.removeProject(unitProject)) {
				for (ITopPluginType<?, ?, ?> unitType : Lists
						.newArrayList(unitProject.getTopPluginTypes())) {
					componentsModel.unregisterImages(unitType);
					unitProject.removeTopPluginType(unitType);
				}
				deltas.add(new ComponentModelElementDelta(unitProject, ComponentModelElementDelta.REMOVED));
			}
		}
	}

	/**
	 * Images are unregistered whenever both the type and its project are known. A REMOVED delta is
	 * queued only when the project confirms that it held the type, so a repeat call adds no second
	 * delta.
	 */
	private void removeTopPluginType(IFolder folder) {
		ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(folder);
		AbstractComponentsProject unitProject = (AbstractComponentsProject) componentsModel
				.getElementByResource(folder.getProject());
		if (type != null && unitProject != null) {
			componentsModel.unregisterImages(type);
			if (unitProject.removeTopPluginType(type)) {
				deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.REMOVED));
			}
		}
	}

	/**
	 * The image key is the file name without its four-character ".png", for example "logo.png"
	 * gives "logo". isIconFile has already checked the extension before this runs.
	 */
	private void removeIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(unitFolder);
		componentsModel.unregisterImage(type, file.getName().substring(0,
				file.getName().length() - 4));
		deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
	}

	private void removeLayout(IFile file) {
		IFolder folder = (IFolder) file.getParent().getParent();
		AbstractTopPluginType<?, ?, ?> type = (AbstractTopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(folder);
		String name = file.getName();
		type.removeLayoutName(name.substring(0, name.length() - 14));
		deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
	}

	/**
	 * A changed icon is registered again from the same file, and its type is reported as CHANGED.
	 */
	private void updateIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		ITopPluginType<?, ?, ?> type = (ITopPluginType<?, ?, ?>) componentsModel
				.getElementByResource(unitFolder);
		componentsModel.registerIcon(type, file);
		deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
	}

	/**
	 * Resets the project's external name, then takes the manifest's Bundle-Name header, falling
	 * back to the internal name when that is missing or empty. Read errors are swallowed and lead
	 * to the same fallback. Example: deleting the manifest of a project named "Core Units" sets
	 * the internal name. A CHANGED delta follows if that differs and deltas are requested.
	 */
	private void updateExternalName(IFile manifestFile, boolean registerDelta) {
		AbstractComponentsProject unitProject = (AbstractComponentsProject) getUnitModel()
				.getElementByResource(manifestFile.getProject());
		// A null previous name is treated as "" so the comparison at the end cannot fail on null.
		String oldExternalName = StringUtils.defaultString(unitProject
				.getExternalName());
		// Clearing first means a missing file, a missing header or a read error cannot leave the
		// old name in place.
		unitProject.updateExternalName("");

		if (manifestFile.exists()) {
			InputStream inStream = null;
			try {
				inStream = manifestFile.getContents();
				Manifest manifest = new Manifest(inStream);
				// getValue returns null when the header is absent; the isEmpty check below handles
				// that case.
				unitProject.updateExternalName(manifest.getMainAttributes()
						.getValue("Bundle-Name"));
			} catch (IOException e) {
			} catch (CoreException e) {
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}

		if (StringUtils.isEmpty(unitProject.getExternalName())) {
			unitProject.updateExternalName(unitProject.getInternalName());
		}

		if (registerDelta) {
			if (!oldExternalName.equals(unitProject.getExternalName())) {
				deltas.add(new ComponentModelElementDelta(unitProject, ComponentModelElementDelta.CHANGED));
			}
		}
	}

	private boolean acceptProject(IProject project) {
		return ProjectNatures.hasNature(project, type.projectNatureId);
	}

	/**
	 * True for a folder named "Layout" directly inside a type folder of either kind.
	 */
	private boolean isLayoutFolder(IFolder folder) {
		if (!folder.getName().equals("Layout")) {
			return false;
		}
		if (!(folder.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder typeFolder = ((IFolder) folder.getParent());
		for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
			if (builder.isDefinitionTypeFolder(typeFolder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs the full "." plus extension suffix and a parent that is a layout folder.
	 */
	private boolean isLayoutFile(IFile file) {
		if (!file.getName().endsWith('.' + COMPONENT_LAYOUT_FILE_EXT)) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		return isLayoutFolder((IFolder) file.getParent());
	}

	/**
	 * True for a PNG directly in an "Images" folder whose parent is a type folder of either kind.
	 */
	private boolean isIconFile(IFile file) {
		if (!PNG_FILE_FILTER.accept(null, file.getName())) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder parentFolder = (IFolder) file.getParent();
		if (!parentFolder.getName().equals("Images")) {
			return false;
		}
		if (!(parentFolder.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder typeFolder = ((IFolder) parentFolder.getParent());
		for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
			if (builder.isDefinitionTypeFolder(typeFolder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for META-INF/MANIFEST.MF directly in a project with this manager's nature.
	 */
	private boolean isManifest(IFile file) {
		if (!file.getName().equals("MANIFEST.MF")) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder parentFolder = (IFolder) file.getParent();
		if (!parentFolder.getName().equals("META-INF")) {
			return false;
		}
		if (!(parentFolder.getParent() instanceof IProject)) {
			return false;
		}
		return acceptProject(((IProject) parentFolder.getParent()));
	}

	/**
	 * Builds, without parsing, a type for each qualifying folder under each builder's container.
	 * If one container cannot be listed, the error is logged and types already collected are kept.
	 */
	private List<ITopPluginType<?, ?, ?>> findTopPluginTypes(
			IUnitProject project) {
		List<ITopPluginType<?, ?, ?>> list = Lists.newArrayList();
		for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
			IFolder definitionsFolder = project.getProject().getFolder(
					builder.definitionsDirName);
			if (definitionsFolder.exists()) {
				try {
					for (IResource member : definitionsFolder.members()) {
						if (member instanceof IFolder) {
							IFolder folder = (IFolder) member;
							if (builder.isDefinitionTypeFolder(folder)) {
								list.add(builder.build(folder, project));
							}
						}
					}
				} catch (CoreException e) {
                    Logs.logError(e, UnitsPlugin.getDefault().getBundle());
                }
			}
		}
		return list;
	}

	/**
	 * Picks the definition file by type kind, trying component first. It returns false when the
	 * file is inaccessible or cannot be opened, and true once it was opened and handed to the
	 * stream parser. An unknown kind throws.
	 */
	private boolean configure(ITopPluginType<?, ?, ?> type,
			boolean registerDeltas) {
		IFile file;
		if (type instanceof IComponentType) {
			file = type.getFolder().getFile(componentTypeBuilder.definitionFileName);
		} else if (type instanceof IEventType) {
			file = type.getFolder().getFile(eventTypeBuilder.definitionFileName);
		} else {
			throw new RuntimeException("Unexpected type " + type);
		}
		if (file.isAccessible()) {
			InputStream inStream = null;
			try {
				inStream = file.getContents();
				configure(type, inStream, registerDeltas);
			} catch (CoreException e) {
				Logs.logError(e, UnitsPlugin.getDefault().getBundle());
				return false;
			} finally {
				IOUtils.closeQuietly(inStream);
			}
			return true;
		}
		return false;
	}

	/**
	 * Layout.xml is found relative to the type folder; a missing file is skipped silently.
	 */
	private void setLayoutConfiguration(AbstractTopPluginType<?, ?, ?> type,
			boolean registerDeltas) {
		IFile layoutFile = type.getFolder().getFile("Layout/Layout.xml");
		if (layoutFile.isAccessible()) {
			InputStream inStream = null;
			try {
				inStream = layoutFile.getContents();
				configureLayout(type, inStream, registerDeltas);
			} catch (CoreException e) {
				Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
	}

	/**
	 * A missing file surfaces as FileNotFoundException, an IOException, so it is logged rather
	 * than thrown.
	 */
	private void configure(ITopPluginType<?, ?, ?> type, File unitFolder,
			boolean registerDeltas) {
		File file;
		if (type instanceof IComponentType) {
			file = new File(unitFolder, componentTypeBuilder.definitionFileName);
		} else if (type instanceof IEventType) {
			file = new File(unitFolder, eventTypeBuilder.definitionFileName);
		} else {
			throw new RuntimeException("Unexpected type " + type);
		}
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(file);
			configure(type, inStream, registerDeltas);
		} catch (IOException e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Returns quietly when Layout/Layout.xml is not a regular file.
	 */
	private void configureLayout(AbstractTopPluginType<?, ?, ?> unitType,
			File unitFolder, boolean registerDeltas) {
		File layoutFile = new File(unitFolder, "Layout" + IOUtils.DIR_SEPARATOR
				+ "Layout.xml");
		if (!layoutFile.isFile()) {
            return;
        }
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(layoutFile);
			configureLayout(unitType, inStream, registerDeltas);
		} catch (IOException e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Creates a reader that does not resolve external entities or DTDs.
	 */
	private static SAXReader createSaxReader() {
		SAXReader saxReader = new SAXReader();
		try {
			saxReader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			saxReader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			saxReader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (SAXException e) {
			// the underlying parser does not support these features
		}
		return saxReader;
	}

	/**
	 * Parses the stream and checks that the root element matches the type's definition tag, then
	 * stores that root on the type. Errors are logged and the type keeps its earlier root. When
	 * registerDeltas is set, a CHANGED delta is queued whether or not parsing succeeded.
	 */
	private void configure(ITopPluginType<?, ?, ?> type, InputStream inStream,
			boolean registerDeltas) {
		try {
			SAXReader saxReader = createSaxReader();
			Document doc = saxReader.read(inStream);
			Element rootElem = doc.getRootElement();
			if (rootElem == null) {
				throw new DocumentException("Expected <"
						+ type.getRootElementDefinitionTag()
						+ "> as root element");
			}
			// Example: a Component.xml whose root is a tag other than the component type's
			// definition tag is logged as a mismatch and not stored.
			if (!rootElem.getName().equals(type.getRootElementDefinitionTag())) {
				throw new DocumentException("Expected <"
						+ type.getRootElementDefinitionTag()
						+ "> as root element but got: <" + rootElem.getName()
						+ '>');
			}
			((AbstractTopPluginType<?, ?, ?>) type).setRootElement(rootElem);
		} catch (DocumentException e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		}
		if (registerDeltas) {
			deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
		}
	}

	/**
	 * Parses the layout document and checks that its root is named Layout, logging any parse error
	 * or mismatch. A CHANGED delta is queued on request regardless of the result.
	 */
	private void configureLayout(AbstractTopPluginType<?, ?, ?> type,
			InputStream inStream, boolean registerDeltas) {
		try {
			SAXReader saxReader = createSaxReader();
			Document doc = saxReader.read(inStream);
			Element rootElem = doc.getRootElement();
			if (rootElem == null) {
				throw new DocumentException("Expected <Layout> as root element");
			}
			if (!rootElem.getName().equals("Layout")) {
				throw new DocumentException(
						"Expected <Layout> as root element but got: <"
								+ rootElem.getName() + '>');
			}
		} catch (DocumentException e) {
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		}

		if (registerDeltas) {
			deltas.add(new ComponentModelElementDelta(type, ComponentModelElementDelta.CHANGED));
		}
	}

	@Override
	public synchronized void addModelChangedListener(
			IComponentModelChangedListener listener) {
		// Equal listeners are registered once, so adding the same listener twice gives one
		// notification per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public synchronized void removeModelChangedListener(
			IComponentModelChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Does nothing when no deltas are queued. Otherwise the deltas are copied into the event and
	 * cleared before notifying, so deltas queued by a listener wait for the next flush. Listeners
	 * are copied under the lock but called outside it, so a listener may add or remove listeners
	 * during notification.
	 */
	private void processModelChanges() {
		if (deltas.size() == 0) {
            return;
        }

		ComponentModelChangedEvent event = new ComponentModelChangedEvent(
				Lists.newArrayList(deltas));
		deltas.clear();
		// Notify the listeners
		List<IComponentModelChangedListener> currentListeners;
		synchronized (this) {
			currentListeners = Lists.newArrayList(listeners);
		}
		for (IComponentModelChangedListener listener : currentListeners) {
			listener.componentModelChanged(event);
		}
	}

	/**
	 * Returning true visits the node's children. Files have none, so false is returned for them.
	 */
	private boolean doVisit(IResourceDelta delta) throws CoreException {
		if (delta == null) {
			return true;
		}

		IResource resource = delta.getResource();
		if (resource instanceof IProject) {
			return handleProjectDelta((IProject) resource, delta);
		} else if (resource instanceof IFolder) {
			return handleFolderDelta((IFolder) resource, delta);
		} else if (resource instanceof IFile) {
			handleFileDelta((IFile) resource, delta);
			return false;
		}
		return true;
	}

	/**
	 * Returns true to descend into the project. Added or opened projects are added when accepted
	 * and not yet known. Removed projects are dropped. A description change re-checks the nature,
	 * so for example removing the nature from a known project removes it. Other changes descend
	 * only into accepted projects.
	 */
	private boolean handleProjectDelta(IProject project, IResourceDelta delta) {

		// The OPEN flag marks a change in open state; isOpen limits this to opening, since closing
		// is handled through PRE_CLOSE.
		if ((delta.getKind() & IResourceDelta.ADDED) != 0
				|| (project.isOpen() && (delta.getFlags() & IResourceDelta.OPEN) != 0)) {
			boolean isToAccept = acceptProject(project);
			boolean isAlreadyAdded = componentsModel
					.getElementByResource(project) != null;
			if (isToAccept && !isAlreadyAdded) {
				addComponentProject(project, true);
				return false;
			}
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			removeProject(project);
			return false;
		} else if ((delta.getKind() & IResourceDelta.CHANGED) != 0
				&& (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0) {
			boolean isToAccept = acceptProject(project);
			boolean isAlreadyAdded = componentsModel
					.getElementByResource(project) != null;
			if (isToAccept && !isAlreadyAdded) {
				addComponentProject(project, true);
				return false;
			} else if (!isToAccept && isAlreadyAdded) {
				removeProject(project);
				return false;
			} else if (isToAccept && isAlreadyAdded) {
				return true;
			}
		} else if (acceptProject(project)) {
            return true;
        }
		return false;
	}

	/**
	 * An added type folder builds its type, which already scans its Images and Layout. Descent
	 * then stops, while other added folders are descended into. For removed folders, a type folder
	 * removes its type, and a definitions container removes every type listed under it.
	 */
	private boolean handleFolderDelta(IFolder folder, IResourceDelta delta) {

		if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
			boolean done = false;
			for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
				if (builder.isDefinitionTypeFolder(folder)) {
					addTopPluginType(folder, builder);
					done = true;
				}
			}
			// Same as returning !done.
			return done ? false : true;
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			boolean done = false;
			for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
				if (builder.isDefinitionTypeFolder(folder)) {
					removeTopPluginType(folder);
					done = true;
				}
			}
			if (done) {
				return false;
			}
			// When a whole definitions container is removed, every type the project still lists in
			// that container is removed.
			for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
				if (builder.isDefinitionsContainerFolder(folder)) {
					// The container's parent is the project, so the unit project is found by that
					// resource.
					AbstractComponentsProject unitProject = (AbstractComponentsProject) componentsModel
							.getElementByResource(folder.getParent());
					for (ITopPluginType<?, ?, ?> unitType : Lists.newArrayList(unitProject
							.getTopPluginTypes())) {
						// Only types whose folder sits directly in this container are removed.
						if (folder.equals(unitType.getFolder().getParent())) {
							removeTopPluginType(unitType.getFolder());
						}
					}
				}
			}

		}
		return true;
	}

	/**
	 * Classifies the file by its path: layout file, icon, manifest, or definition file. It then
	 * applies the add, remove or change handler that matches the delta kind.
	 */
	private void handleFileDelta(IFile file, IResourceDelta delta) {

		if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
			if (isLayoutFile(file)) {
				addLayoutFile(file);
			} else if (isIconFile(file)) {
				addIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			} else {
				// An added definition file turns its existing folder into a type folder. When the
				// folder and file arrive in one delta, the folder handler has already built the
				// type and stopped descent, so this file is not visited.
				for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
					if (file.getName().equals(builder.definitionFileName)
							&& file.getParent() instanceof IFolder) {
						if (builder.isDefinitionTypeFolder((IFolder) file
								.getParent())) {
							addTopPluginType((IFolder) file.getParent(),
									builder);
						}
					}
				}
			}
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			if (isLayoutFile(file)) {
				removeLayout(file);
			} else if (isIconFile(file)) {
				removeIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			} else {
				for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
					if (file.getName().equals(builder.definitionFileName)
							&& file.getParent() instanceof IFolder) {
						// removeTopPluginType ignores folders the model does not know as types, so
						// the parent is not checked against a container here.
						removeTopPluginType((IFolder) file.getParent());
					}
				}
			}
		} else if ((delta.getKind() & IResourceDelta.CHANGED) != 0) {
			if (isIconFile(file)) {
				updateIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			} else {
				for (DefinitionBuilder<? extends ITopPluginType<?, ?, ?>> builder : typeBuilders) {
					if (file.getName().equals(builder.definitionFileName)) {
						// A changed definition file is parsed again for its known type, and
						// configure queues the CHANGED delta.
						IPluginModelElement modelElem = componentsModel
								.getElementByResource(file.getParent());
						if (modelElem instanceof ITopPluginType) {
							configure((ITopPluginType<?, ?, ?>) modelElem, true);
						}
					}
				}
			}
		}
	}
}
