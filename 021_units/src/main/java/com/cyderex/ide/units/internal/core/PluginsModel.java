/*
 * Keeps the registry of unit projects and their top plugin types, maps workspace resources to
 * model elements, and manages the icon images for those types. addProject indexes a project by
 * absolute path and binds its IProject through bindResource, which also registers every bound top
 * plugin type by name. Name, path and resource lookups then filter results by whether the owning
 * project is available for the given referenced projects. Icons from files must be registered
 * before the plugin icon registry is first built. Workspace IFile icons go into a separate
 * registry under indexed keys, and overlay composites are cached per base key and rebuilt after
 * the base icon changes.
 */
package com.cyderex.ide.units.internal.core;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.IImageCatalog;
import com.cyderex.commons.eclipse.ui.graphics.ImageCatalogManager;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Root of the plugin model, and getPluginModel returns itself. Only projects and
 * compElemsByResource are synchronized collections; the other maps are plain HashMaps with no
 * locking.
 */
final class PluginsModel extends AbstractPluginModelElement implements IPluginModel {
	private final ComponentsProjectType				type;
	/**
	 * A synchronized list, so every loop below iterates it inside synchronized (projects) to avoid
	 * concurrent modification during iteration.
	 */
	private final List<IUnitProject>				projects					= Collections
			.synchronizedList(new ArrayList<IUnitProject>());
	/**
	 * Keyed by IUnitProject.getAbsolutePath; addProject rejects a path already present, and
	 * removeProject requires the exact instance stored here.
	 */
	private final Map<String, IUnitProject>			projectsByAbsolutePath		= Maps.newHashMap();
	/**
	 * Icon files per top type, read only once, when getPluginIconRegistry first builds the plugin
	 * registry.
	 */
	private final Multimap<ITopPluginType<?, ?, ?>, File> fIconFiles			= HashMultimap.create();
	private final Map<IResource, IPluginModelElement> compElemsByResource	= Collections
			.synchronizedMap(new HashMap<IResource, IPluginModelElement>());
	/**
	 * Null until the first getPluginIconRegistry call; after that, registerIcon with a File throws
	 * IllegalStateException.
	 */
	private ImageRegistry						pluginIconRegistry;
	private ImageRegistry						workspaceIconRegistry;
	/**
	 * Counts registrations per base key (type path, separator, icon name); the current count is
	 * the suffix of the live workspace registry key, so the second registration of key K is stored
	 * under K + separator + 2.
	 */
	private final Map<String, Integer>				iconKeyIndices				= Maps.newHashMap();
	/**
	 * Full indexed keys that have been unregistered; lookups skip them and fall back to the plugin
	 * registry.
	 */
	private final Set<String>						nullIconKeys				= Sets.newHashSet();
	/**
	 * Per base key, the overlay composite keys built by getIcon since that base workspace icon was
	 * last registered.
	 */
	private final Map<String, Set<String>>			overlayedKeysByBaseKey		= Maps.newHashMap();

	/**
	 * Holds the generated 24 pixel icons, keyed by top type name.
	 */
	private final ImageCatalogManager generatedImage24Catalog = new ImageCatalogManager(true);

	/**
	 * Filled by bindResource; a later type with the same name replaces the earlier one.
	 */
	private final Map<String, ITopPluginType<?, ?, ?>>	componentTypes				= Maps.newHashMap();

	public PluginsModel(ComponentsProjectType type) {
		super(null, null);
		this.type = checkNotNull(type);
	}


	public ComponentsProjectType getType() {
		return this.type;
	}

	private IImageCatalog getGeneratedImage24Catalog() {
		return this.generatedImage24Catalog.get();
	}

	public IPluginModel getPluginModel() {
		return this;
	}

	public IUnitProject getUnitProjectByAbsolutePath(String path) {
		// checkArgument throws IllegalArgumentException on a null or empty path.
		checkArgument(!Strings.isNullOrEmpty(path));
		return this.projectsByAbsolutePath.get(path);
	}

	/**
	 * Results keep the order in which projects were added.
	 */
	public List<IUnitProject> getUnitProjects(IProject[] referencedProjects) {
		List<IUnitProject> res = new ArrayList<IUnitProject>();
		synchronized (this.projects) {
			for (IUnitProject prj : this.projects) {
				if (prj.isAvailable(referencedProjects)) {
					res.add(prj);
				}
			}
			return res;
		}
	}

	public List<IServiceDataProviderType<?, ?, ?>> getServiceDataProviderTypes(IProject[] referencedProjects) {
		List<IServiceDataProviderType<?, ?, ?>> res = Lists.newArrayList();
		synchronized (this.projects) {
			for (IUnitProject prj : this.projects) {
				if (prj.isAvailable(referencedProjects)) {

					for (ITopPluginType<?, ?, ?> compType : prj.getTopPluginTypes()) {
						for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : compType
								.getServiceDataProviderTypes()) {
							res.add(serviceDataProviderType);
						}
					}
				}
			}
			return res;
		}
	}

	/**
	 * The first match in project order, then top type order, wins; a blank type returns null
	 * without scanning.
	 */
	public IServiceDataProviderType<?, ?, ?> getServiceDataProviderType(String type, IProject[] referencedProjects) {
		if (StringUtils.isBlank(type)) {
			return null;
		}

		synchronized (this.projects) {
			for (IUnitProject unitProject : this.projects) {
				if (unitProject.isAvailable(referencedProjects)) {
					for (ITopPluginType<?, ?, ?> unitType : unitProject
							.getTopPluginTypes()) {

						for (IServiceDataProviderType<?, ?, ?> serviceDataProviderType : unitType
								.getServiceDataProviderTypes()) {
							if (type.equals(serviceDataProviderType.getType())) {
								return serviceDataProviderType;
							}
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Returns the first project, in add order, whose internal name matches and that is available.
	 */
	public IUnitProject getUnitProject(String internalName, IProject[] referencedProjects) {
		synchronized (projects) {
			for (IUnitProject unitProject : projects) {
				if ((unitProject.getInternalName().equals(internalName))
						&& (unitProject.isAvailable(referencedProjects))) {
					return unitProject;
				}
			}
			return null;
		}
	}

	public ITopPluginType<?, ?, ?> getTopPluginType(String name, IProject[] referencedProjects) {

		// Name lookup comes first; a type found here still returns null when its owning project is
		// not available.
		ITopPluginType<?, ?, ?> compType = (ITopPluginType<?, ?, ?>) this.componentTypes.get(name);
		if (compType == null) {
			return null;
		}
		IUnitProject prj = compType.getUnitProject();
		if (!prj.isAvailable(referencedProjects)) {
			return null;
		}
		return compType;
	}

	public ISubPluginType<?, ?, ?, ?> getSubPluginTypeByNamePath(
			String namePath,
			IProject[] referencedProjects) {
		// A leading slash only logs a warning with a stack trace; resolution continues, because
		// split drops the empty first token, so "/a/b" resolves like "a/b".
		if ((namePath != null) && (namePath.length() > 1) && (namePath.charAt(0) == '/')) {
			MFDebugHelper.printOutPending();
			Throwable exception = new RuntimeException("WARNING: path='" + namePath + "'");
			Logs.logWarning(exception, UnitsPlugin.getDefault().getBundle());
		}

		// StringUtils.split with a char separator omits empty tokens, so "a//b/" gives [a, b], and
		// a null path becomes "", giving an empty array.
		String[] names = StringUtils.split(StringUtils.defaultString(namePath), '/');
		// At least a top type name and one sub type name are needed, so "a" alone returns null.
		if (names.length <= 1) {
			return null;
		}

		ITopPluginType<?, ?, ?> componentType = getTopPluginType(names[0], referencedProjects);
		if (componentType == null) {
			return null;
		}
		ISubPluginType<?, ?, ?, ?> subComponentType = componentType.getSubPluginType(names[1]);
		if (subComponentType == null) {
			return null;
		}

		// For "A/b/c", A resolves the top type and b its direct sub type; c is looked up as a sub
		// type of b, or else through b's reference of that name.
		for (int i = 2; i < names.length; i++) {
			ISubPluginType<?, ?, ?, ?> parentSubUnitType = subComponentType;
			subComponentType = parentSubUnitType.getSubPluginType(names[i]);
			if (subComponentType == null) {
				ISubPluginTypeReference<?> ref = parentSubUnitType.getSubPluginTypeReference(names[i]);
				if (ref == null) {
					return null;
				}

				// A reference whose target does not resolve ends the lookup with null.
				subComponentType = ref.getReferencedSubPluginType();
				if (subComponentType == null) {
					return null;
				}
			}
		}
		return subComponentType;
	}

	/**
	 * Recurses through parents until a folder bound to a top plugin type is found; the workspace
	 * root has no parent, so a chain with no such folder ends in null.
	 */
	public ITopPluginType<?, ?, ?> getTopPluginTypeByResource(IResource res) {
		if (res == null) {
			return null;
		}
		if ((res instanceof IFolder)) {
			IPluginModelElement modelElem = getElementByResource(res);
			if ((modelElem instanceof ITopPluginType)) {
				return (ITopPluginType<?, ?, ?>) modelElem;
			}
		}
		return getTopPluginTypeByResource(res.getParent());
	}

	public void addProject(IUnitProject project) {
		String path = project.getAbsolutePath();
		// checkState throws IllegalStateException when the path is already registered, before any
		// state changes.
		checkState(!this.projectsByAbsolutePath.containsKey(path),
				"Project with path %s has been already added", new Object[] { path });
		this.projectsByAbsolutePath.put(path, project);
		this.projects.add(project);

		bindResource(project.getProject(), project);
	}

	/**
	 * The resource binding is removed first; checkState then demands that the instance stored for
	 * the path is this same object. The return value says whether the list held it.
	 */
	public boolean removeProject(IUnitProject project) {
		unbindResource(project.getProject(), project);
		String path = project.getAbsolutePath();
		checkState(this.projectsByAbsolutePath.get(path) == project,
				"Wrong project with path %s", new Object[] { path });
		this.projectsByAbsolutePath.remove(path);
		return this.projects.remove(project);
	}

	/**
	 * Built lazily from fIconFiles under keys of type path, separator and icon name, the same form
	 * getIcon and getIconDescriptor look up.
	 */
	final ImageRegistry getPluginIconRegistry() {
		if (this.pluginIconRegistry == null) {
			this.pluginIconRegistry = createImageRegistry();
			for (Entry<ITopPluginType<?, ?, ?> , Collection<File>> entry : this.fIconFiles.asMap()
					.entrySet()) {
				ITopPluginType<?, ?, ?> compType = (ITopPluginType<?, ?, ?>) entry.getKey();
				for (File iconFile : entry.getValue()) {
					try {
						URL fileURL = iconFile.toURI().toURL();

						String path = compType.getAbsolutePath();
						// Drops the last four characters, a dot and a three letter extension, so
						// "run.png" becomes "run".
						String name = iconFile.getName().substring(0, iconFile.getName().length() - 4);

						this.pluginIconRegistry.put(path + File.separator + name,
								ImageDescriptor.createFromURL(fileURL));
					} catch (MalformedURLException exc) {
						// A bad URL is logged and only that icon is skipped.
						Logs.logError(exc, null);
					}
				}
			}
		}
		return this.pluginIconRegistry;
	}

	private ImageRegistry getWorkspaceIconRegistry() {
		if (this.workspaceIconRegistry == null) {
			this.workspaceIconRegistry = createImageRegistry();
		}
		return this.workspaceIconRegistry;
	}

	/**
	 * Prefers the display of the current thread, then the workbench display, then
	 * Display.getDefault.
	 */
	private ImageRegistry createImageRegistry() {
		if (Display.getCurrent() != null) {
			return new ImageRegistry(Display.getCurrent());
		}  if (PlatformUI.isWorkbenchRunning()) {
			return new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
		}
		return new ImageRegistry(Display.getDefault());
	}

	public void registerIcon(ITopPluginType<?, ?, ?> compType,
			File iconFile) {
		// Both arguments must be non null, else IllegalArgumentException.
		Preconditions.checkArgument((compType != null) && (iconFile != null));
		checkState(this.pluginIconRegistry == null,
				"Icon registry already created");
		this.fIconFiles.put(compType, iconFile);
	}

	public void registerIcon(ITopPluginType<?, ?, ?> unitType,
			IFile iconFile) {
		// The workspace registry is created on demand and is separate from the plugin one.
		ImageRegistry reg = getWorkspaceIconRegistry();

		try {
			String path = unitType.getAbsolutePath();
			String name = iconFile.getName().substring(0, iconFile.getName().length() - 4);

			String key = path + File.separator + name;
			// Each registration gets a new suffix because JFace ImageRegistry.put rejects a key
			// already in use; the first registration of "icon.gif" for a type at P is stored under
			// P/icon/1, the next under P/icon/2 (with the platform separator).
			Integer index = this.iconKeyIndices.get(key);
			if (index == null) {
				index = Integer.valueOf(1);
			} else {
				index = Integer.valueOf(index.intValue() + 1);
			}
			this.iconKeyIndices.put(key, index);

			reg.put(key + File.separator + index,
					new IndexedImageDescriptor(
							ImageDescriptor.createFromURL(iconFile.getLocation()
									.toFile().toURI().toURL()), index.intValue()));
			// Clearing the set makes getIcon treat overlay composites cached for this base key as
			// stale and rebuild them on the new base image.
			this.overlayedKeysByBaseKey.remove(key);
		} catch (MalformedURLException e) {
		}
	}

	/**
	 * Marks the current indexed key of every icon under this type's path as unregistered; registry
	 * entries stay, and a later registerIcon takes a new index that is not in nullIconKeys, so the
	 * icon shows again.
	 */
	public void unregisterImages(ITopPluginType<?, ?, ?> unitType) {
		String keyPrefix = unitType.getAbsolutePath() + File.separator;
		for (Entry<String, Integer> entry : this.iconKeyIndices.entrySet()) {
			if (entry.getKey().startsWith(keyPrefix)) {
				this.nullIconKeys.add(entry.getKey() + File.separator + entry.getValue());
			}
		}
	}

	public void unregisterImage(ITopPluginType<?, ?, ?> unitType, String name) {
		String key = unitType.getAbsolutePath() + File.separator + name;

		// Unknown names are ignored, since there is no index to mark.
		Integer index = this.iconKeyIndices.get(key);
		if (index != null) {
			this.nullIconKeys.add(key + File.separator + index);
		}
	}

	/**
	 * With overlays, builds or reuses a cached 16 by 16 composite; without, returns the current
	 * workspace icon if present and not unregistered, else the plugin registry image.
	 */
	public Image getIcon(
			ITopPluginType<?, ?, ?> unitType,
			String name,
			IMFImageProvider[] overlays,
			ImageDescriptor baseImg) {
		if (unitType == null) {
			return null;
		}

		if ((overlays != null) && (overlays.length > 0)) {
			if (baseImg == null) {
				// When the caller passes no base image, it is resolved the same way
				// getIconDescriptor does.
				baseImg = getIconDescriptor(unitType, name);
			}
			if (baseImg == null) {
				return null;
			}

			// The composite is cached in the registry that matches where the type comes from.
			ImageRegistry imageReg = unitType.isWorkspaceType() ? getWorkspaceIconRegistry()
					: getPluginIconRegistry();

			String baseRegKey = unitType.getAbsolutePath() + File.separator + name;
			Set<String> overlayedKeys = this.overlayedKeysByBaseKey.get(baseRegKey);
			if (overlayedKeys == null) {
				this.overlayedKeysByBaseKey.put(baseRegKey, overlayedKeys = Sets.newHashSet());
			}

			String regKey = baseRegKey;
			// Always four overlay slots: overlays past the fourth are ignored and empty slots add
			// ".", so one overlay X gives the key base|X|.|.|. and the key relies on each
			// overlay's toString.
			ImageDescriptor[] overlayImgs = new ImageDescriptor[4];
			for (int i = 0; i < overlayImgs.length; i++) {
				IMFImageProvider ovr = overlays.length > i ? overlays[i] : null;
				overlayImgs[i] = (ovr != null ? ovr.getDescriptor() : null);
				regKey = regKey + '|' + (ovr != null ? ovr.toString() : ".");
			}

			ImageDescriptor descr = imageReg.getDescriptor(regKey);
			// A cached descriptor missing from the set was built before the base icon was
			// registered again (the set was cleared), so its image is disposed and rebuilt.
			boolean warningState = (descr != null) && (!overlayedKeys.contains(regKey));
			if (warningState) {
				Image img = imageReg.get(regKey);
				if ((img != null) && (!img.isDisposed())) {
					img.dispose();
				}
				imageReg.remove(regKey);
				descr = null;
			}

			if (descr == null) {
				Point OVERLAYED_IMG_SIZE = new Point(16, 16);
				imageReg.put(regKey, descr = new OverlayedImageDescriptor(baseImg, overlayImgs,
						OVERLAYED_IMG_SIZE));
				overlayedKeys.add(regKey);
			}
			return imageReg.get(regKey);
		}

		if (unitType.isWorkspaceType()) {
			String key = unitType.getAbsolutePath() + File.separator + name;

			Integer index = this.iconKeyIndices.get(key);
			// An index marked in nullIconKeys skips the workspace icon and falls back to the
			// plugin registry below.
			if ((index != null) && (!this.nullIconKeys.contains(key + File.separator + index))) {
				return getWorkspaceIconRegistry().get(key + File.separator + index);
			}
		}
		String path = unitType.getAbsolutePath();
		return getPluginIconRegistry().get(path + File.separator + name);
	}

	/**
	 * Resolves exactly as the non overlay branch of getIcon, but returns descriptors and so
	 * creates no image.
	 */
	public ImageDescriptor getIconDescriptor(ITopPluginType<?, ?, ?> unitType,
			String name) {
		if (unitType == null) {
			return null;
		}

		if (unitType.isWorkspaceType()) {
			String key = unitType.getAbsolutePath() + File.separator + name;

			Integer index = this.iconKeyIndices.get(key);
			if ((index != null) && (!this.nullIconKeys.contains(key + File.separator + index))) {
				return getWorkspaceIconRegistry().getDescriptor(key + File.separator + index);
			}
		}
		String path = unitType.getAbsolutePath();
		return getPluginIconRegistry().getDescriptor(path + File.separator + name);
	}

	public IPluginModelElement getElementByResource(IResource res) {
		return this.compElemsByResource.get(res);
	}

	public void bindResource(IResource res, IPluginModelElement unitElem) {
		// A null resource skips the mapping, but a top type is still registered by name.
		if (res != null) {
			this.compElemsByResource.put(res, unitElem);
		}

		if ((unitElem instanceof ITopPluginType)) {
			registerComponentType((ITopPluginType<?, ?, ?>) unitElem);
		}
	}

	public void unbindResource(IResource res, IPluginModelElement element) {
		// The type is unregistered before the resource mapping is removed.
		if ((element instanceof ITopPluginType)) {
			unregisterComponentType((ITopPluginType<?, ?, ?>) element);
		}

		if (res != null) {
			this.compElemsByResource.remove(res);
		}
	}

	private void registerComponentType(ITopPluginType<?, ?, ?> unitType) {
		String name = unitType.getName();
		ITopPluginType<?, ?, ?> oldUnitType = (ITopPluginType<?, ?, ?>) this.componentTypes.get(name);
		// Duplicates are only logged; the put below always makes the latest instance win.
		if (oldUnitType != null) {
			if (oldUnitType == unitType) {
				Logs.logWarning("Component type " + name + " already registered");
			} else {
				Logs.logError("Component type " + name + " already registered with difference instance");
			}
		}
		this.componentTypes.put(name, unitType);
	}

	private void unregisterComponentType(ITopPluginType<?, ?, ?> unitType) {
		String name = unitType.getName();

		// Also drops the type from PropertyTypesCollector.
		PropertyTypesCollector.INSTANCE.unregisterPropertyHolder(unitType);

		ITopPluginType<?, ?, ?> oldUnitType = (ITopPluginType<?, ?, ?>) this.componentTypes.get(name);
		if (oldUnitType == null) {
			Logs.logWarning("Component type " + name + " never registered");
		}
		// Removes by name even when the map holds a different instance under that name.
		this.componentTypes.remove(name);
	}

	/**
	 * Non-workspace projects come first and workspace projects second, each group in add order,
	 * both filtered by availability.
	 */
	public String[] getAbsolutePaths(IProject[] referencedProjects) {
		List<IUnitProject> prjs = this.projects;
		List<String> paths = new ArrayList<String>(prjs.size());

		synchronized (prjs) {
			Iterator<?> i = prjs.iterator();
			while (i.hasNext()) {
				IUnitProject unitProject = (IUnitProject) i.next();
				if ((!unitProject.isWorkspaceProject()) && (unitProject.isAvailable(referencedProjects))) {
					paths.add(unitProject.getAbsolutePath());
				}
			}
			i = prjs.iterator();
			while (i.hasNext()) {
				IUnitProject unitProject = (IUnitProject) i.next();
				if ((unitProject.isWorkspaceProject()) && (unitProject.isAvailable(referencedProjects))) {
					paths.add(unitProject.getAbsolutePath());
				}
			}
		}
		// Passing the empty array lets toArray allocate a String array of the right size.
		return paths.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 * Wraps a descriptor with its registration index, so two registrations of the same file with
	 * different indices are not equal; hashCode uses only the wrapped descriptor, which stays
	 * consistent with equals.
	 */
	private final static class IndexedImageDescriptor extends ImageDescriptor {
		private ImageDescriptor	descr;
		private int				index;

		public IndexedImageDescriptor(
				ImageDescriptor descr,
				int index) {
			this.descr = descr;
			this.index = index;
		}

		public ImageData getImageData() {
			return this.descr.getImageData();
		}

		public int hashCode() {
			return this.descr.hashCode();
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof IndexedImageDescriptor)) {
				return false;
			}

			if ((((IndexedImageDescriptor) obj).descr.equals(this.descr))
					&& (((IndexedImageDescriptor) obj).index == this.index)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the last matching project in add order; each earlier match triggers an error log.
	 */
	public IUnitProject getUnitProjectByExternalName(String externalName) {
		if (Strings.isNullOrEmpty(externalName)) {
			return null;
		}
		synchronized (this.projects) {
			IUnitProject found = null;
			for (IUnitProject unitProject : this.projects) {
				if (externalName.equals(unitProject.getExternalName())) {
					if (found != null) {
						Logs.logError(
								"A project with the same external name has been registered: " + externalName);
					}
					found = unitProject;
				}
			}
			return found;
		}
	}

	/**
	 * A linear scan over all top types of available projects, returning the first whose absolute
	 * path equals path.
	 */
	public ITopPluginType<?, ?, ?> getComponentTypeByAbsolutePath(String path,
			IProject[] referencedProjects) {
		synchronized (this.projects) {
			for (IUnitProject unitProject : this.projects) {
				if (unitProject.isAvailable(referencedProjects)) {
					for (ITopPluginType<?, ?, ?> componentType : unitProject
							.getTopPluginTypes()) {
						if (path.equals(componentType.getAbsolutePath())) {
							return componentType;
						}
					}
				}
			}
			return null;
		}
	}

	public ImageDescriptor getIconDescriptor24(ITopPluginType<?, ?, ?> unitType) {
		if (unitType == null) {
			return null;
		}
		String key = unitType.getName();
		// Generated once per type name and then served from the catalog.
		if (getGeneratedImage24Catalog().getDescriptor(key) == null) {
			ImageDescriptor descr = newIconDescriptor24(unitType);
			getGeneratedImage24Catalog().put(key, descr);
		}
		return getGeneratedImage24Catalog().getDescriptor(key);
	}


	private static final ImageDescriptor newIconDescriptor24(ITopPluginType<?, ?, ?> unitType) {
		ImageDescriptor iconLarge = unitType.getBigIconDescriptor();

		// make the icon square before scaling it down
		ImageData imageData = iconLarge.getImageData();
		// Pads a non-square icon to a square of the larger side, so 32 by 16 becomes 32 by 32, and
		// then scales to 24 by 24 without distorting it.
		if (imageData.width != imageData.height) {
			int maxDim = Math.max(imageData.width, imageData.height);
			iconLarge = Images.newExpandedDescriptor(iconLarge, maxDim, maxDim);
		}
		iconLarge = Images.newResizedDescriptor(iconLarge, 24, 24);
		return iconLarge;
	}


}
