package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.contributors.AbstractCoreContributor;
import com.cyderex.commons.mf.contributors.IPreferenceStoreContributor;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IContainer;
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
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The model framework plug-in: it keeps the models loaded from the workspace files.
 */
public class MFPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.cyderex.commons.mf";

	/** The Subversive team bundle, when installed. */
	public static final Bundle ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE = bundle("org.eclipse.team.svn.ui");

	private static MFPlugin plugin;

	private final Map<IFile, IMFRootElement> models = new HashMap<IFile, IMFRootElement>();

	private final Map<IMFRootElement, IFile> files = new HashMap<IMFRootElement, IFile>();

	private final Map<IMFRootElement, MFModelResourcesInfo.ResourcesInfo> resourcesInfos = new HashMap<IMFRootElement, MFModelResourcesInfo.ResourcesInfo>();

	/** The files of the models read without being registered (working copies), while they are in use. */
	private final Map<IMFRootElement, IFile> readFiles = new java.util.WeakHashMap<IMFRootElement, IFile>();

	public MFPlugin() {
		plugin = this;
	}

	private static Bundle bundle(String id) {
		try {
			return Platform.getBundle(id);
		} catch (Throwable e) {
			return null;
		}
	}

	private boolean listening;

	/** The models that an editor shows or that the IDE is writing: the changes of their files are their own. */
	private final List<IMFRootElement> inUse = new ArrayList<IMFRootElement>();

	/** The models in use when the model files of another project changed: forgotten once no more in use. */
	private final Set<IMFRootElement> stale = new HashSet<IMFRootElement>();

	/**
	 * Forgets the models of a project that is closed or deleted: a project made again under its name reads its own;
	 * and a model not in use whose files changed outside the IDE (its file, or one under the project's Model folder)
	 * or whose project's model may hold what it read of another project whose model files changed (an enterprise
	 * sub-project holds its siblings' definitions): the next use reads the files again.
	 */
	private final IResourceChangeListener projectListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			synchronized (models) {
				Set<IProject> changed = event.getDelta() == null ? new HashSet<IProject>() : changedModelProjects(event.getDelta());
				for (IFile file : new ArrayList<IFile>(models.keySet())) {
					boolean others = changed.size() > (changed.contains(file.getProject()) ? 1 : 0);
					if (event.getDelta() == null ? file.getProject().equals(event.getResource())
							: !inUse.contains(models.get(file)) && (others || changesModelFiles(event.getDelta(), file))) {
						unregisterModel(file);
					} else if (others) {
						stale.add(models.get(file));
					}
				}
			}
		}
	};

	/** The projects whose Model.wr or a file under whose Model folder is added, removed or changes content. */
	private static Set<IProject> changedModelProjects(IResourceDelta delta) {
		final Set<IProject> projects = new HashSet<IProject>();
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta child) {
					IPath path = child.getResource().getFullPath();
					if (child.getResource().getType() == IResource.FILE && (path.segmentCount() > 2 || path.lastSegment().equals("Model.wr"))
							&& (child.getKind() != IResourceDelta.CHANGED || (child.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0)) {
						projects.add(child.getResource().getProject());
					}
					return path.segmentCount() < 2 || path.segment(1).equals("Model");
				}
			});
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return projects;
	}

	private static boolean changesModelFiles(IResourceDelta delta, final IFile file) {
		final IPath modelFolder = file.getParent().getFullPath().append("Model");
		final boolean[] changed = { false };
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta child) {
					IPath path = child.getResource().getFullPath();
					if (child.getResource().getType() == IResource.FILE && (path.equals(file.getFullPath()) || modelFolder.isPrefixOf(path))) {
						changed[0] |= child.getKind() != IResourceDelta.CHANGED
								|| (child.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0;
					}
					return !changed[0] && (path.isPrefixOf(file.getFullPath()) || path.isPrefixOf(modelFolder) || modelFolder.isPrefixOf(path));
				}
			});
		} catch (CoreException e) {
			log(e.getStatus());
		}
		return changed[0];
	}

	/** Marks a model in use (an editor shows it, the IDE writes it) or no more in use, once for each time it was marked. */
	public void setInUse(IMFRootElement rootElement, boolean used) {
		synchronized (models) {
			if (used) {
				inUse.add(rootElement);
			} else {
				inUse.remove(rootElement);
				if (!inUse.contains(rootElement) && stale.remove(rootElement)) {
					unregisterModel(files.get(rootElement));
				}
			}
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		synchronized (models) {
			if (listening) {
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectListener);
			}
			models.clear();
			files.clear();
			resourcesInfos.clear();
		}
		super.stop(context);
	}

	/**
	 * The plug-in instance (one is made when the framework runs outside OSGi).
	 */
	public static synchronized MFPlugin getDefault() {
		if (plugin == null) {
			new MFPlugin();
		}
		return plugin;
	}

	/**
	 * Logs to the platform log (to the standard error outside the platform).
	 */
	public static void log(org.eclipse.core.runtime.IStatus status) {
		try {
			Platform.getLog(MFPlugin.class).log(status);
		} catch (RuntimeException e) {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------- models

	/**
	 * Remembers a loaded model and the file it was read from.
	 */
	public void registerModel(IFile file, IMFRootElement rootElement) {
		synchronized (models) {
			if (!listening && Platform.isRunning()) {
				// the first model: there is a workspace whose projects can close or go
				ResourcesPlugin.getWorkspace().addResourceChangeListener(projectListener,
						IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_CHANGE);
				listening = true;
			}
			IMFRootElement old = models.put(file, rootElement);
			if (old != null && old != rootElement) {
				files.remove(old);
				resourcesInfos.remove(old);
			}
			files.put(rootElement, file);
		}
	}

	/**
	 * Remembers which files hold the elements of a loaded model; the file of its root element (if
	 * any) becomes the model's file.
	 */
	public void registerResourcesInfo(MFModelResourcesInfo.ResourcesInfo resourcesInfo) {
		IMFRootElement root = resourcesInfo.getRootElement();
		synchronized (models) {
			resourcesInfos.put(root, resourcesInfo);
		}
		IFile rootFile = resourcesInfo.getFile(root);
		if (rootFile != null && getFile(root) == null) {
			registerModel(rootFile, root);
		}
	}

	public void unregisterModel(IFile file) {
		synchronized (models) {
			IMFRootElement old = models.remove(file);
			if (old != null) {
				files.remove(old);
				resourcesInfos.remove(old);
			}
		}
	}

	/**
	 * @return the model loaded from the file, null if it is not loaded.
	 */
	public IMFRootElement getModel(IFile file) {
		synchronized (models) {
			return models.get(file);
		}
	}

	/**
	 * @return the file the model of the element was loaded from, null if unknown.
	 */
	public IFile getFile(IMFElement element) {
		IMFRootElement rootElement = element != null ? element.getRootElement() : null;
		if (rootElement == null) {
			return null;
		}
		synchronized (models) {
			IFile file = files.get(rootElement);
			return file != null ? file : readFiles.get(rootElement);
		}
	}

	/** Remembers the file a model was read from without registering it (getFile answers it). */
	public void setReadFile(IMFRootElement rootElement, IFile file) {
		synchronized (models) {
			readFiles.put(rootElement, file);
		}
	}

	/**
	 * The projects referenced by the loaded model of a project (none if no model of it is loaded).
	 */
	public IProject[] getReferencedProjects(IProject project) {
		synchronized (models) {
			for (Map.Entry<IFile, IMFRootElement> entry : models.entrySet()) {
				if (entry.getKey().getProject().equals(project)) {
					return getReferencedProjects(entry.getValue());
				}
			}
		}
		return new IProject[0];
	}

	/**
	 * The file holding the element in a multi-file project; with fallback, the model file when no
	 * file of its own holds it.
	 */
	public IFile getFileByMainElement(IMFElement element, boolean fallback) {
		IMFRootElement root = element.getRootElement();
		MFModelResourcesInfo.ResourcesInfo info;
		synchronized (models) {
			info = resourcesInfos.get(root);
		}
		IFile file = info != null ? info.getFile(element) : null;
		if (file == null && fallback) {
			file = getFile(root);
		}
		return file;
	}

	/**
	 * The projects that the model of the root element references (as currently edited); null when
	 * it doesn't restrict them (its project dependencies are not enabled): every project counts.
	 */
	public IProject[] getReferencedProjects(IMFRootElement rootElement) {
		return getCurrentReferencedProjects(rootElement);
	}

	/**
	 * The loaded model of the file, read with the model's persister if not loaded yet. Its callers
	 * (listeners, property items) handle no checked exception: a model that can't be read is an
	 * IllegalStateException.
	 */
	public static IMFRootElement getModelOrCreate(IFile file, String modelId) {
		MFPlugin plugin = getDefault();
		IMFRootElement model = plugin.getModel(file);
		if (model != null) {
			return model;
		}
		com.cyderex.commons.mf.model.IModelPersister persister = MFRegistry.getModelPersister(modelId);
		if (persister == null) {
			throw new IllegalStateException("No persister for model " + modelId);
		}
		MFModelResourcesInfo.ResourcesInfo info;
		try {
			info = persister.readModel(file, new NullProgressMonitor());
		} catch (MFException e) {
			throw new IllegalStateException("Unable to read the model " + file.getFullPath() + ": " + e.getMessage(), e);
		} catch (CoreException e) {
			throw new IllegalStateException("Unable to read the model " + file.getFullPath() + ": " + e.getMessage(), e);
		}
		model = info.getRootElement();
		plugin.registerModel(file, model);
		plugin.registerResourcesInfo(info);
		return model;
	}

	public static IProject[] getCurrentReferencedProjects(IMFRootElement rootElement) {
		AbstractReferencedProjectsProvider provider = rootElement != null
				? MFRegistry.getReferencedProjectsProvider(rootElement.getModelId()) : null;
		if (provider == null || !provider.isValidFor(rootElement)) {
			return null;
		}
		try {
			return provider.getCurrentReferencedProjects(rootElement);
		} catch (Exception e) {
			log(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
			return null;
		}
	}

	public static IProject[] getSavedReferencedProjects(IFile modelFile) {
		for (AbstractReferencedProjectsProvider provider : MFRegistry.getReferencedProjectsProviders()) {
			if (provider.isValidFor(modelFile)) {
				return provider.getSavedReferencedProjects(modelFile);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- contributions

	/** The extension point of the core contributors. */
	public static final String CORE_CONTRIBUTORS_EXTENSION_POINT = PLUGIN_ID + ".coreContributors";

	/**
	 * The configuration elements with the given name contributed to an extension point.
	 */
	public static List<IConfigurationElement> getMFContributorsByName(String extensionPointId, String elementName) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return result;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(extensionPointId)) {
			if (elementName == null || elementName.equals(element.getName())) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * The preference stores of the core contributors, by priority.
	 */
	public static Collection<IPreferenceStoreContributor> getPreferenceStoreContributors() {
		List<AbstractCoreContributor> contributors = new ArrayList<AbstractCoreContributor>();
		for (IConfigurationElement element : getMFContributorsByName(CORE_CONTRIBUTORS_EXTENSION_POINT, null)) {
			try {
				Object contributor = element.createExecutableExtension("class");
				if (contributor instanceof AbstractCoreContributor) {
					contributors.add((AbstractCoreContributor) contributor);
				}
			} catch (CoreException e) {
				log(e.getStatus());
			}
		}
		Collections.sort(contributors);
		List<IPreferenceStoreContributor> stores = new ArrayList<IPreferenceStoreContributor>();
		for (AbstractCoreContributor contributor : contributors) {
			IPreferenceStoreContributor store = contributor.getPreferenceStoreContributor();
			if (store != null) {
				stores.add(store);
			}
		}
		return stores;
	}

	/**
	 * The Groovy libraries of a project: the .groovy files under the folders (the first folder
	 * holding a library wins); a library's name is its path below the folder, dot separated,
	 * without extension.
	 */
	public static IGroovyModel getGroovyModel(IProject project, final IFolder[] libraryFolders) {
		return new IGroovyModel() {
			public ICodeUnit getLibrary(String name) {
				for (IFolder folder : libraryFolders) {
					final IFile file = folder.getFile(name.replace('.', '/') + ".groovy");
					if (file.exists()) {
						final String libraryName = name;
						return new ICodeUnit() {
							public String getName() {
								return libraryName;
							}

							public IFile getSourceFile() {
								return file;
							}
						};
					}
				}
				return null;
			}

			public String getLibraryName(IFile file) {
				if (file == null || !"groovy".equals(file.getFileExtension())) {
					return null;
				}
				for (IFolder folder : libraryFolders) {
					if (folder.getFullPath().isPrefixOf(file.getFullPath())) {
						String relative = file.getFullPath().removeFirstSegments(folder.getFullPath().segmentCount())
								.removeFileExtension().toString();
						return relative.replace('/', '.');
					}
				}
				return null;
			}
		};
	}

	// ---------------------------------------------------------------- XML

	/**
	 * A reader building documents with the model's document factory.
	 */
	public static SAXReader createReader(String modelId) {
		SAXReader reader = new SAXReader(MFRegistry.getDocumentFactory(modelId));
		reader.setMergeAdjacentText(true);
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// a parser without these features resolves nothing external anyway
		}
		return reader;
	}

	/**
	 * Declares the model namespaces used below the element on the element itself.
	 */
	public static void setNamespaceToTop(Element element, String modelId) {
		Set<String> declared = new HashSet<String>();
		for (Object ns : element.declaredNamespaces()) {
			declared.add(((Namespace) ns).getPrefix());
		}
		for (Map.Entry<String, String> entry : MFRegistry.getNamespaceURIs(modelId).entrySet()) {
			if (!declared.contains(entry.getKey()) && usesNamespace(element, entry.getValue())) {
				element.addNamespace(entry.getKey(), entry.getValue());
			}
		}
	}

	private static boolean usesNamespace(Element element, String uri) {
		if (uri.equals(element.getNamespaceURI())) {
			return true;
		}
		for (int i = 0, n = element.attributeCount(); i < n; i++) {
			if (uri.equals(element.attribute(i).getNamespaceURI())) {
				return true;
			}
		}
		for (Object child : element.elements()) {
			if (usesNamespace((Element) child, uri)) {
				return true;
			}
		}
		return false;
	}

	private static QName attributeQName(String qualifiedName, String modelId) {
		if (qualifiedName.indexOf(':') < 0) {
			return QName.get(qualifiedName);
		}
		QName qname = MFElementHelper.getQName(qualifiedName, modelId);
		if (qname == null) {
			throw new IllegalArgumentException("Unknown namespace prefix of " + qualifiedName);
		}
		return QName.get(qname.getName(), qname.getNamespace());
	}

	/**
	 * @return the value of the (possibly prefixed) attribute, "" if absent.
	 */
	public static String getAttribute(Element element, String qualifiedName, String modelId) {
		Attribute attribute = element.attribute(attributeQName(qualifiedName, modelId));
		return attribute != null ? attribute.getValue() : "";
	}

	/**
	 * Sets (null: removes) a (possibly prefixed) attribute of an XML element; on an element of a
	 * model the model indexes follow.
	 */
	public static void setAttribute(Element element, String qualifiedName, String value, String modelId) {
		if (element.getData() instanceof MFElement && ((MFElement) element.getData()).getDOMElement() == element) {
			((MFElement) element.getData()).setAttribute(qualifiedName, value);
			return;
		}
		QName qname = attributeQName(qualifiedName, modelId);
		Attribute attribute = element.attribute(qname);
		if (value == null) {
			if (attribute != null) {
				element.remove(attribute);
			}
		} else {
			element.addAttribute(qname, value);
		}
	}

	/**
	 * The UTF-8 bytes of a text.
	 */
	public static byte[] getContents(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- workspace

	/**
	 * Creates the missing folders of a workspace resource: those above it, and the resource itself
	 * when it is a folder.
	 */
	public static void mkdirs(IResource resource) throws CoreException {
		IContainer parent = resource.getParent();
		if (parent instanceof IFolder && !parent.exists()) {
			mkdirs(parent);
		}
		if (resource instanceof IFolder && !resource.exists()) {
			((IFolder) resource).create(true, true, null);
		}
	}

	/**
	 * The natures declared in the .project file of a project folder of the file system.
	 */
	public static Set<String> getNatures(File projectDir) {
		Set<String> natures = new HashSet<String>();
		File description = new File(projectDir, ".project");
		if (!description.isFile()) {
			return natures;
		}
		try {
			org.w3c.dom.NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(description)
					.getElementsByTagName("nature");
			for (int i = 0; i < nodes.getLength(); i++) {
				natures.add(nodes.item(i).getTextContent().trim());
			}
		} catch (Exception e) {
			// an unreadable description declares no nature
		}
		return natures;
	}

	public static boolean isCVSProject(IProject project) {
		return hasTeamProvider(project, "org.eclipse.team.cvs.core.cvsnature");
	}

	public static boolean isSVNProject(IProject project) {
		return hasTeamProvider(project, "org.eclipse.team.svn.core.svnnature");
	}

	private static boolean hasTeamProvider(IProject project, String providerId) {
		try {
			Object provider = project.getPersistentProperty(new org.eclipse.core.runtime.QualifiedName("org.eclipse.team.core",
					"repository"));
			return providerId.equals(provider);
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Without a team provider no resource has local changes.
	 */
	public static boolean hasLocalChanges(IResource resource) {
		return getSyncInfoKind(resource) != 0;
	}

	/**
	 * The team synchronization kind of a resource (0: in sync, or not shared).
	 */
	public static int getSyncInfoKind(IResource resource) {
		return 0;
	}

	static Map<String, String> copy(Map<String, String> map) {
		return Collections.unmodifiableMap(new LinkedHashMap<String, String>(map));
	}

	static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// ignored
		}
	}
}
