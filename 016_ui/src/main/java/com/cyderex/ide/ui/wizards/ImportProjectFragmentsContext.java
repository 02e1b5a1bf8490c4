/*
 * Holds the state of an import that copies model fragments from a source project into a target
 * project. The constructor checks both projects and loads the source model. It also loads the
 * target model, from which it builds the selectable target trees, the id tables, the dependency
 * flags and the bundle entries the target lacks. Callers then set an id prefix and register one
 * Coupling per source element to copy. computeFragments then copies those elements using the
 * prefixed ids. The target model is loaded and saved through loadTargetWebProject and
 * saveTargetWebProject, and after dispose every checked accessor throws.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.model.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Most public methods call checkNotDisposed first, so the context must not be used after dispose;
 * the id prefix must be set before the old-to-new id map is first built, because that map is
 * cached.
 */
public class ImportProjectFragmentsContext {

	/**
	 * Used both as the label of the proposed new module view and as the name written into its
	 * generated Properties.wr.
	 */
	private static final String NEW_IMPORTED_MODULE_VIEW_NAME = "Imported Modules";
	/**
	 * A numeric suffix starting at 1 is appended until the id is free in the target model, giving
	 * the proposed id for a new module view.
	 */
	private static final String MISSING_MODULES_TARGET_PREFIX = "ipfmov";

	/**
	 * Ids in this collection keep their value when the prefix is applied in computeOldId2newIdMap.
	 */
	static final Collection<String> RESERVED_IDS = Collections.unmodifiableCollection(WebMLElementHelper.getUnchangeableIds());

	private boolean disposed; // don't mess with this other than using {@link isDisposed} and {@code dispose} methods
	
	/**
	 * Project that receives the fragments; its Model.wr and Model/WebModel folders are resolved by
	 * registerCoupling and saveTargetWebProject.
	 */
	public final IProject targetProject;

	/**
	 * Tree of every container element of the target model, rooted at the target web project node.
	 */
	public final TargetNode targetNodes;

	/**
	 * Tree rooted at the target web model, without site or service views, whose first child is the
	 * proposed new module view.
	 */
	public final TargetNode missingModulesTargetNodes;
	
	public final IProject sourceProject;

	/**
	 * Free id found at construction; when a coupling targets it, registerCoupling creates the
	 * folder and Properties.wr for it.
	 */
	public final String candidatedNewDefaultMissingModulesTargetId;
	public final String candidatedNewDefaultMissingModulesTargetName;
	
	/**
	 * Both flags are true only when the model's enableProjectDependencies attribute is exactly
	 * "true"; any other value, including absence, means disabled.
	 */
	private final boolean enableSourceProjectDependencies;
	private final boolean enableTargetProjectDependencies;
	/**
	 * Existing projects referenced by the target project, filled only when target dependencies are
	 * enabled; updateMissingRequiredProjects compares against this set.
	 */
	private final Collection<IProject> targetProjectDependencies;
	
	private final SortedProperties props;
	private String idPrefix;
	/**
	 * Prefixes found among the values of props at construction; isAvailableIdPrefix rejects any of
	 * them.
	 */
	private final Collection<Object> alreadyUsedIdPrefix;

	private IWebProject sourceRootElement;

	/**
	 * Built lazily on first getOldId2newIdMap call and never rebuilt, so a later setIdPrefix does
	 * not change it.
	 */
	private Map<String, String> oldId2newIdMap;

	/**
	 * Rebuilt by each updateMissingRequiredProjects call; empty until then.
	 */
	private final Collection<IProject> missingRequiredProjects = new HashSet<IProject>();

	/**
	 * Charset of the source Model.wr, reused when writing the generated Properties.wr of a new
	 * module view.
	 */
	private final String encoding;
	final Map<String,String> sourceIdsMap;
	/**
	 * Keyed by source id, so each source element can be coupled to only one target.
	 */
	private final Map<String,Coupling> couplingsMap = new HashMap<String, Coupling>();
	/**
	 * Per target bundle file, the first collection holds the entries already in it and the second
	 * the source entries whose key it lacks.
	 */
	private final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> missingBundleEntries;
	
	/**
	 * Runs three steps in order: load the source model, scan the target model, then compare bundle
	 * files; Model.wr is assumed to exist in both projects.
	 */
	public ImportProjectFragmentsContext(IProject sourceProject, IProject targetProject, SortedProperties props, IProgressMonitor monitor) throws MFException, CoreException {
		// Counts the remaining steps; each completed step decrements it and asserts it never goes
		// below zero.
		int monitorSize = 3;
		if (monitor != null){
			monitor.beginTask("Loading project ", monitorSize);
		}
		// 0. check
		
		// 0.1 source project
		this.sourceProject = sourceProject;
		Assert.isNotNull(sourceProject);
		Assert.isTrue(sourceProject.exists() && sourceProject.isAccessible());
		
		// 0.2 target project
		this.targetProject = targetProject;
		Assert.isNotNull(targetProject);
		Assert.isTrue(targetProject.exists() && targetProject.isAccessible());
		
		// 0.3 props
		this.props = props;
		this.alreadyUsedIdPrefix = new HashSet<Object>(this.props.values());
		this.alreadyUsedIdPrefix.remove(getIdPrefix());
		
		// 1. load source project model element
		
		if (monitor != null){
			monitor.subTask(sourceProject.getName());
		}
		
		// The source model's charset is read from this file before the model is built from it.
		IFile modelFile = (IFile) sourceProject.findMember("Model.wr");
		// encoding
		this.encoding = modelFile.getCharset();
		this.sourceRootElement = (IWebProject) MFUIPlugin.getDefault().createModel(modelFile, "webml", false, null);
		Assert.isNotNull(this.sourceRootElement, "Cannot load WebProject from " + modelFile);
		if (monitor != null){
			monitor.worked(1);
			Assert.isTrue(--monitorSize >= 0);
			monitor.subTask("");
		}

		// 2. check stuff Target
		if (monitor != null){
			monitor.subTask(targetProject.getName());
		}
		
		// 2.1 target Id Map
		Map<String, String> sourceIdsMapTemp = new HashMap<String, String>();
		// A fresh target model is loaded here and used only during construction; later edits go
		// through loadTargetWebProject.
		IWebProject targetWebProject = loadTargetWebProject();
		for (IMFElement element : targetWebProject.getElementsWithId()) {
			String id = element.valueOf("@id");
			String finalId = element.getFinalId();
			Assert.isTrue(!sourceIdsMapTemp.containsKey(id));
			Assert.isTrue(!sourceIdsMapTemp.containsValue(finalId));
			sourceIdsMapTemp.put(id, finalId);
		}
		this.sourceIdsMap = Collections.unmodifiableMap(sourceIdsMapTemp);
		if (monitor != null){
			monitor.worked(1);
			Assert.isTrue(--monitorSize >= 0);
			monitor.subTask("");
		}

		// 2.2 id new candidated target Module View for missing modules
		int index;
		// Probes ids with suffixes 1, 2, 3 and so on; if suffixes 1 and 2 are taken and 3 is free,
		// the loop stops at 3.
		for (index = 1; targetWebProject.getElementById(MISSING_MODULES_TARGET_PREFIX + index) != null; ++index);
		candidatedNewDefaultMissingModulesTargetId = MISSING_MODULES_TARGET_PREFIX + index;
		candidatedNewDefaultMissingModulesTargetName = NEW_IMPORTED_MODULE_VIEW_NAME + " (New)";
		
		// 2.3 load target tree root node
		this.targetNodes = TargetNode.computeTargetNodes(targetWebProject, null, null);
		// Module views cannot live under site or service views, so those branches are left out of
		// the missing-modules tree.
		Set<String> tagsToSkipForMissingModulesTargetNodes = new HashSet<String>();
		tagsToSkipForMissingModulesTargetNodes.add("SiteView");
		tagsToSkipForMissingModulesTargetNodes.add("ServiceView");
		this.missingModulesTargetNodes = TargetNode.computeTargetNodes(
			targetWebProject.getWebModel(), 
			tagsToSkipForMissingModulesTargetNodes, 
			new TargetNode(
				this.candidatedNewDefaultMissingModulesTargetId,
				this.candidatedNewDefaultMissingModulesTargetName,
				WebMLElementLabelProvider.INSTANCE.getGenericImage(IModuleView.class),
				"ModuleView", 
				new ArrayList<ImportProjectFragmentsContext.TargetNode>()
			)
		);

		// 2.4 dependencies
		this.enableTargetProjectDependencies = "true".equals(targetWebProject.valueOf("@enableProjectDependencies"));
		this.enableSourceProjectDependencies = "true".equals(sourceRootElement.valueOf("@enableProjectDependencies"));
		this.targetProjectDependencies = new HashSet<IProject>();
		if (this.enableTargetProjectDependencies) {
			// getReferencedProjects may return null; entries that are null or no longer exist are
			// dropped.
			IProject[] depTargetProjects = this.targetProject.getReferencedProjects();
			if (depTargetProjects != null) {
				for (IProject prj : depTargetProjects) {
					if (prj != null && prj.exists()) {
						this.targetProjectDependencies.add(prj);
					}
				}
			}
		}
		
		// 3. missing bundle entries
		this.missingBundleEntries = new HashMap<IFile, UnmodifiablePair<Collection<Element>,Collection<Element>>>();
		// Only bundles of the locales declared in each model's web model are considered, keyed by
		// the project's own bundle file.
		Map<IFile, Map<String, Element>> targetProjectBundles = getUsedBundleFiles(this.targetProject, targetWebProject);
		Map<IFile, Map<String, Element>> sourceProjectBundles = getUsedBundleFiles(this.sourceProject, sourceRootElement);
		for (IFile sourceBundleFile : sourceProjectBundles.keySet()) {
			// The target counterpart has the same file name under the target's Config folder, e.g.
			// Config/ProjectBundle_en.xml.
			IFile targetBundleFile =
				this.targetProject.getFile("Config/" + sourceBundleFile.getName());
			Map<String, Element> targetBundleMap = targetProjectBundles.get(targetBundleFile);
			// A target bundle for a locale the target does not declare is not in the map yet, so
			// it is loaded directly when the file exists.
			if (targetBundleMap == null && targetBundleFile.exists()) {
				targetBundleMap = loadBundleEntries(targetBundleFile);
			}
			Collection<Element> currentEntries =
				targetBundleMap != null ?
					new HashSet<Element>(targetBundleMap.values()) : new HashSet<Element>();
			Map<String, Element> sourceBundleMap = sourceProjectBundles.get(sourceBundleFile);
			Collection<Element> missingEntries = new HashSet<Element>();
			// Entries are compared only when the target bundle file exists; a missing target file
			// yields no record for that bundle.
			if (targetBundleFile != null && targetBundleFile.exists()) {
				for (Map.Entry<String, Element> sourceEntry : sourceBundleMap.entrySet()) {
					if (!targetBundleMap.containsKey(sourceEntry.getKey())) {
						missingEntries.add(sourceEntry.getValue());
					}
				}
			}
			// Files with nothing missing are left out, so every recorded pair has a non-empty
			// second collection.
			if (!missingEntries.isEmpty()) {
				this.missingBundleEntries.put(targetBundleFile,
					new UnmodifiablePair<Collection<Element>, Collection<Element>>(currentEntries, missingEntries));
			}
		}
	}

	public final IWebProject getSourceRootElement() {
		checkNotDisposed();
		return this.sourceRootElement;
	}

	/**
	 * Returns, for a target kind, the source elements that may be imported under it, together with
	 * a map from each of their ancestors to the children on the path down to them, for building a
	 * tree view.
	 */
	public final UnmodifiablePair<MultiValueMap, Collection<IMFElement>> computeAvailableSourceElementsTree(
		String targetQualifiedName) {
		
		Collection<String> tags = new HashSet<String>();
		// The target kind decides which source tags are offered; an unknown kind leaves the tag
		// set empty, and the result is an empty map and collection.
		if ("WebModel".equals(targetQualifiedName)) {
			tags.add("SiteView");
			tags.add("ServiceView");
			tags.add("ModuleView");
		} else if ("SiteView".equals(targetQualifiedName) ||
			"Area".equals(targetQualifiedName)) {
			
			tags.add("Area");
			tags.add("TopLevelPage");
		} else if ("ServiceView".equals(targetQualifiedName)) {
			tags.add("ServicePort");
			tags.add("Job");
		} else if ("ModuleView".equals(targetQualifiedName) ||
			"ModulePackage".equals(targetQualifiedName)) {
			
			tags.add("ContentModuleDefinition");
			tags.add("ActionDefinition");
			tags.add("HybridModuleDefinition");
			tags.add("ModulePackage");
		}

		Collection<IMFElement> availableElements = new HashSet<IMFElement>();
		IMFRootElement rootElement = getSourceRootElement();
		for (String tag : tags) {
			availableElements.addAll(rootElement.getElementsByQualifiedName(tag));
		}
		
		// The factory makes each key's values a set, so an ancestor reached from several
		// descendants lists each child once.
		MultiValueMap map = MultiValueMap.decorate(new HashMap<Object, Object>(), new Factory() {
			@Override
			public Object create() {
				return new HashSet<IMFElement>();
			}
		});
		 
		for (IMFElement availableElement : availableElements) {
			fillAvailableElementsMap(availableElement, map);
		}
		 
		 return new UnmodifiablePair<MultiValueMap, Collection<IMFElement>>(map, availableElements);
	}

	/**
	 * Walks up to the root, mapping each parent to the child it came from; for an Area under a
	 * SiteView under the WebModel, it maps SiteView to Area, WebModel to SiteView, and so on up to
	 * the top element.
	 */
	private static void fillAvailableElementsMap(IMFElement availableElement, MultiValueMap map) {
		IMFElement parent = availableElement.getParentElement();
		if (parent == null) {
			return;
		}
		map.put(parent, availableElement);
		fillAvailableElementsMap(parent, map);
	}

	public boolean isDisposed() {
		return disposed;
	}
	
	/**
	 * The flag is set in finally, so it ends up true even when the context was already disposed
	 * and checkNotDisposed throws.
	 */
	public final void dispose() {
		try {
			checkNotDisposed();
			this.sourceRootElement = null;
			if (this.alreadyUsedIdPrefix != null) {
				this.alreadyUsedIdPrefix.clear();
			}
		} finally {
			disposed = true;
		}
	}
	
	private void checkNotDisposed() {
		if (disposed) {
			throw new RuntimeException(ImportProjectFragmentsContext.class.getSimpleName() + " is disposed");
		}
	}
	
	/**
	 * Maps each existing bundle file of the project's declared locales to its entries by key;
	 * locales whose file is absent are skipped.
	 */
	private static final Map<IFile, Map<String, Element>> getUsedBundleFiles(IProject project, IWebProject rootElement) {
		Map<IFile, Map<String, Element>> map = new HashMap<IFile, Map<String,Element>>();
		for (ILocale locale : rootElement.getWebModel().getLocaleList()) {
			String language = locale.valueOf("@language");
		    String country = locale.valueOf("@country");
		    // Language en with country US gives Config/ProjectBundle_en_US.xml; an empty country
		    // gives Config/ProjectBundle_en.xml.
		    String bundleFileName = "Config/ProjectBundle_" + language;
		    if (!country.equals("")) {
		    	bundleFileName += '_' + country;
		    }
		    bundleFileName += ".xml";
		    IFile bundleFile = project.getFile(bundleFileName);
		    if (bundleFile != null && bundleFile.exists()) {
		    	Map<String, Element> content = loadBundleEntries(bundleFile);
		    	map.put(bundleFile, content);
		    }
		}
		return Collections.unmodifiableMap(map);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Element> loadBundleEntries(IFile bundleFile) {
		Map<String, Element> map = new HashMap<String, Element>();
		SAXReader xmlReader = new SAXReader();
		try {
			// External entities are turned off so that parsing reads only the bundle file itself.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser without these features: keep its defaults
		}
		InputStream inStream = null;
		Document doc = null;
		try {
			inStream = bundleFile.getContents();
			doc = xmlReader.read(inStream);
		} catch (DocumentException e) {
			// Parse and resource errors are logged, not thrown, and the method then returns an
			// empty map.
			Logs.logError(e, "Could not load bundle file: " + bundleFile.getName(), WRUIPlugin.getDefault().getBundle());
		} catch (CoreException e) {
			Logs.logError(e, "Could not load bundle file: " + bundleFile.getName(), WRUIPlugin.getDefault().getBundle());
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		if (doc == null) {
			return Collections.unmodifiableMap(map);
		}
		Element root = doc.getRootElement();
		Iterator<Element> i = root.elementIterator("Entry");
		while (i.hasNext()) {
			Element bundleElem = i.next();
			String key = bundleElem.attributeValue("key", "");
			map.put(key, bundleElem);
		}
		return Collections.unmodifiableMap(map);
	}

	public final Map<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> getMissingBundleEntries() {
		checkNotDisposed();
		return Collections.unmodifiableMap(this.missingBundleEntries);
	}

	final SortedProperties getProps() {
		checkNotDisposed();
		return this.props;
	}
	
	public final String getIdPrefix() {
		checkNotDisposed();
		return this.idPrefix;
	}
	/**
	 * A prefix is available when it is not blank and not among the prefixes already recorded in
	 * props.
	 */
	public final boolean isAvailableIdPrefix(String idPrefix) {
		checkNotDisposed();
		if (StringUtils.isBlank(idPrefix)) {
			return false;
		}
		if (this.alreadyUsedIdPrefix.contains(idPrefix)) {
			return false;
		}
		return true;
	}
	public final void setIdPrefix(String idPrefix) {
		checkNotDisposed();
		Assert.isTrue(!StringUtils.isBlank(idPrefix), "Invalid blank id prefix");
		this.idPrefix = idPrefix;
	}
	
	/**
	 * The first call builds the map with the current prefix, so setIdPrefix must come before it.
	 */
	public final Map<String, String> getOldId2newIdMap() {
		checkNotDisposed();
		if (this.oldId2newIdMap == null) {
			computeOldId2newIdMap();
		}
		return Collections.unmodifiableMap(this.oldId2newIdMap);
	}

	/**
	 * Every source element with an id gets an entry; unreserved ids are prefixed at the start and
	 * after every path separator. With prefix p and an id made of a, the separator and b, the new
	 * id is pa, the separator, then pb.
	 */
	private void computeOldId2newIdMap() {
		checkNotDisposed();
		this.oldId2newIdMap = new HashMap<String, String>();
		for (IMFElement element : this.sourceRootElement.getElementsWithId()) {
			String oldId = element.valueOf("@id");
			String newId = oldId;
			if (!RESERVED_IDS.contains(oldId)) {
				newId = getIdPrefix() + StringUtils.replace(oldId, Constants.ID_SEPARATOR_PATH, Constants.ID_SEPARATOR_PATH + getIdPrefix());
			}
			this.oldId2newIdMap.put(oldId, newId);
		}
	}
	
	/**
	 * The whole target id is also used as the main target id, so the resource is chosen from
	 * targetId alone.
	 */
	public final Coupling registerCoupling(String sourceId, String targetId) throws CoreException, IOException {
		checkNotDisposed();
		return registerCoupling(sourceId, targetId, targetId);
	}

	/**
	 * Resolves the file or folder in the target project that will receive the source element, then
	 * records the coupling; a second registration for the same source id throws.
	 */
	public final Coupling registerCoupling(String sourceId, String targetId, String mainTargetId) throws CoreException, IOException {
		checkNotDisposed();
		
		// 1. already registered
		if (this.couplingsMap.containsKey(sourceId)) {
			throw new RuntimeException(Coupling.class.getSimpleName() + " already registered with source id '" + sourceId + "'");
		}

		// 2. targetResource
		IResource targetResource = null;
		// The web project, domain model and web model are kept in fixed files, so no path walk is
		// needed for them.
		if ("WebProject".equals(mainTargetId)) {
			targetResource = this.targetProject.getFile("Model.wr");
		} else if ("DomainModel".equals(mainTargetId) || "WebModel".equals(mainTargetId)) {
			targetResource = this.targetProject.findMember("Model/" + mainTargetId + '/' + "Properties.wr");
		} else {
			IFolder webModelFolder = this.targetProject.getFolder("Model/WebModel");
			IFolder folder = webModelFolder;
			IFile file = null;
			
			// force target creation if is a missing elements target
			IFolder newFolder = webModelFolder.getFolder(targetId);
			// Only the proposed missing-modules id triggers creation of a new module view, and
			// only when its folder is not there yet.
			if (!newFolder.exists() && ObjectUtils.equals(candidatedNewDefaultMissingModulesTargetId, targetId)) {
				Assert.isTrue(!newFolder.exists(), newFolder + " already exists");
				MFPlugin.mkdirs(newFolder);
				IFile propertiesFile = newFolder.getFile("Properties.wr");
				
				InputStream inStream = null;
				try {
					inStream = IOUtils.toInputStream(
						"<" + "ModuleView" + 
						" id=\"" + targetId + '\"' +
						" name=\"" + NEW_IMPORTED_MODULE_VIEW_NAME + '\"' +
						"><Operations/></" + "ModuleView" + 
						">", this.encoding);
					propertiesFile.create(inStream, true, null);
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
			
			// Walks the #-separated segments under Model/WebModel, going down while a folder
			// exists; the first segment without a folder names a .wr file. For sv1#page2, with
			// folder sv1 present and no sv1/page2 folder, the result is sv1/page2.wr; a segment
			// after that fails the assert.
			for(String localId : StringUtils.split(targetId, '#')) {
				Assert.isTrue(file == null, "File already found '" + file + "'");
				IFolder tempFolder = folder.getFolder(localId);
				if (tempFolder != null && tempFolder.exists()) {
					folder = tempFolder;
				} else {
					file = folder.getFile(localId + '.' + "wr");
				}
			}
			// Ending on a folder is accepted only below Model/WebModel and only when that folder
			// has its Properties.wr.
			if (file == null) {
				Assert.isTrue(folder != webModelFolder, "Invalid folder found");
				IFile propertiesFile = folder.getFile("Properties.wr");
				Assert.isTrue(propertiesFile != null && propertiesFile.exists(), "Missing file " + propertiesFile);
			}
			targetResource = file != null ? file : folder;
		}

		Assert.isNotNull(targetResource);
		// Only folder targets must already exist; a resolved file is not checked here.
		if (targetResource instanceof IFolder) {
			Assert.isTrue(targetResource.exists() && targetResource.isAccessible());
		}
		
		// 3. register
		Coupling coupling = new Coupling(sourceId, targetId, targetResource);
		this.couplingsMap.put(sourceId, coupling);
		return coupling;
	}

	/**
	 * Copies the DOM of each registered source element into its coupling; it can run once per
	 * coupling, because a fragment that is already set fails the assert.
	 */
	final Collection<Coupling> computeFragments() {
		checkNotDisposed();
		Assert.isNotNull(this.sourceRootElement, "Missing root element");
		
		Collection<Coupling> couplings = this.couplingsMap.values();
		
		for (Coupling coupling : couplings) {
			Assert.isTrue(coupling.fragment == null, "Fragment already created");
			MFElement mfElement = null;
			String newSourceId = coupling.sourceId;
			// The three fixed ids select the root, domain model or web model directly and keep
			// their id unchanged.
			if ("WebProject".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement;
			} else if ("DomainModel".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement.getDomainModel();
			} else if ("WebModel".equals(coupling.sourceId)) {
				mfElement = (MFElement) this.sourceRootElement.getWebModel();
			} else {
				// The lookup uses the prefixed id, so the source model's ids must already carry
				// the prefix when this runs; otherwise the element is not found and a
				// RuntimeException is thrown.
				newSourceId = getOldId2newIdMap().get(coupling.sourceId);
				mfElement = (MFElement) this.sourceRootElement.getElementById(newSourceId);
			}
			if (mfElement == null) {
				throw new RuntimeException("Element not found with sourceId='" + coupling.sourceId + "' and newSourceId='" + newSourceId + "'");
			}
			// The fragment is a copy, so changes to it do not touch the source model.
			coupling.registerFrament(newSourceId, mfElement.getDOMElement().createCopy());
		}
		
		return Collections.unmodifiableCollection(couplings);
	}
	
	/**
	 * Builds a new model from the target's Model.wr on each call; instances are not cached or
	 * shared.
	 */
	public final IWebProject loadTargetWebProject() throws MFException, CoreException {
		checkNotDisposed();

		// 1. load target project model element
		IFile modelFile = (IFile) this.targetProject.findMember("Model.wr");
		IWebProject targetRootElement = (IWebProject) MFUIPlugin.getDefault().createModel(modelFile, "webml", false, null);
		Assert.isNotNull(targetRootElement, "Cannot load WebProject from " + modelFile);
		return targetRootElement;
	}

	/**
	 * The save processor and persister are looked up by the model's id, and a missing persister
	 * fails the assert before anything is written.
	 */
	public final void saveTargetWebProject(IWebProject targetWebProject) throws IOException, CoreException {
		checkNotDisposed();
		IFile modelFile = (IFile) this.targetProject.findMember("Model.wr");
		String modelId = targetWebProject.getModelId();
		IMFSaveProcessor saveProcessor = MFRegistry.getSaveProcessor(modelId);
		
		IModelPersister modelPersister = MFRegistry.getModelPersister(modelId);
		Assert.isNotNull(modelPersister, IModelPersister.class.getSimpleName() + " not found for model " + modelId);
		MFUIPlugin.saveProject(targetWebProject, saveProcessor, modelPersister, modelFile, null, false);
	}
	
	/**
	 * Links one source element to the target file or folder that will receive it; the prefixed id
	 * and the copied fragment are added later by computeFragments.
	 */
	public static final class Coupling {
		public final String sourceId;
		public final String targetId;
		public final IResource targetResource;
		
		private String newSourceId;
		private Element fragment;
		
		/**
		 * Until computeFragments runs, the new source id equals the source id and the fragment is
		 * null.
		 */
		private Coupling(String sourceId, String targetId, IResource targetResource) {
			super();
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.targetResource = targetResource;
			Assert.isTrue(!StringUtils.isBlank(this.sourceId));
			Assert.isTrue(!StringUtils.isBlank(this.targetId));
			Assert.isNotNull(targetResource);
			registerFrament(sourceId, null);
		}

		private final void registerFrament(String newSourceId, Element fragment) {
			this.newSourceId = newSourceId;
			this.fragment = fragment;
		}
		
		public final String getNewSourceId() {
			Assert.isNotNull("No available new source id");
			return this.newSourceId;
		}
		
		public final Element getSourceFragment() {
			Assert.isNotNull("Missing fragment");
			return this.fragment;
		}

		@Override
		public String toString() {
			return Coupling.class.getSimpleName() + "[" + 
				this.sourceId  + " => " + this.newSourceId + "] => [" + this.targetId + " tgxRes='" + this.targetResource + "'] " +
				(this.fragment != null ? "" : "Unknown fragment");
		}
	}
	public final Collection<IProject> getMissingRequiredProjects() {
		checkNotDisposed();
		return Collections.unmodifiableCollection(this.missingRequiredProjects);
	}
	
	/**
	 * Always clears the previous result first; with target dependencies disabled it stays empty,
	 * otherwise it holds the required projects that the target does not already reference.
	 */
	public final void updateMissingRequiredProjects(Collection<IMFElement> allElementsToImport) {
		checkNotDisposed();
		
		this.missingRequiredProjects.clear();
		
		if (!this.enableTargetProjectDependencies) { // target project dependencies disabled (no control at all)
			return;
		}
		
		Collection<IProject> requiredProjects = computeRequiredProjects(allElementsToImport);
		if (requiredProjects == null || requiredProjects.isEmpty()) {
			return;
		}
		
		for (IProject requiredProject : requiredProjects) {
			if (this.targetProjectDependencies.contains(requiredProject)) {
				continue;
			}
			this.missingRequiredProjects.add(requiredProject);
		}
	}

	@SuppressWarnings("unchecked")
	private final Collection<IProject> computeRequiredProjects(Collection<IMFElement> allElementsToImport) {
		checkNotDisposed();

		Collection<IProject> requiredProjects = new HashSet<IProject>();
		boolean tryToUseProjectDependencies = true;
		if (this.enableSourceProjectDependencies) { // try to use project dependencies
			try {
				// If reading the references fails, the projects gathered so far are still
				// returned.
				for (IProject prj : this.sourceProject.getReferencedProjects()) {
					requiredProjects.add(prj);
				}
			} catch (CoreException cEx) {
				// keep the projects collected so far
			}
		} else { // don't try to use project dependencies if they are not enable (always)
			tryToUseProjectDependencies = false;
		}

		if (!tryToUseProjectDependencies) {
			if (allElementsToImport == null || allElementsToImport.isEmpty()) {
				return requiredProjects;
			}
			Collection<IMFElement> elements = new HashSet<IMFElement>();
			for (IMFElement elem : allElementsToImport) {
				elements.add(elem);
				elements.addAll(elem.selectElements(".//*"));
			}
			
			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			for (IMFElement elem : elements) {
				AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem.getClipboardHandler();
				if (clipboardHandler != null) {
					for (IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
						// Only layout attributes that are not id references name a style project:
						// for the value Styles/page the project is Styles, and a value without a
						// slash is taken whole.
						if (attrDescr != null && !attrDescr.isIdRefsType() &&
							attrDescr.getDocAttributeType() == WebMLDocAttributeType.LAYOUT) {
							
							String attrName = attrDescr.getAttributeName();
							String value = elem.valueOf("@" + attrName);
							String styleProjectName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(value, "/"), value);
							if (StringUtils.isBlank(styleProjectName)) {
								continue;
							}
							IProject prj = workspaceRoot.getProject(styleProjectName);
							if (prj != null && prj.exists()) {
								requiredProjects.add(prj);
							}
						}
					}
				}

				// Each element's plugin-backed unit contributes the project that provides it,
				// resolved against the target project's components type.
				ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(this.targetProject);
				IPluginPropertyHolder unitPropertyHolder = UnitHelper.getPluginPropertyHolder(elem, componentsProjectType);
				if (unitPropertyHolder == null) {
					continue;
				}
				IProject prj = unitPropertyHolder.getProject();
				if (prj != null && prj.exists()) {
					requiredProjects.add(prj);
				}
			}
		}
		return requiredProjects;
	}
	
	/**
	 * Debug dump to standard error of the context state, with couplings sorted by source id and
	 * missing bundle entries sorted by file and key.
	 */
	public final void printOut() {
		checkNotDisposed();
		MFDebugHelper.printOutTraceLine(ImportProjectFragmentsContext.class.getName() + ":                                         ");
		System.err.println("Source Project = " + this.sourceProject + "   " + (this.enableSourceProjectDependencies ? "enabled" : "disabled") + " projectd ependencies");
		System.err.println("Target Project = " + this.targetProject + "   " + (this.enableTargetProjectDependencies ? "enabled" : "disabled") + " projectd ependencies");
		System.err.println("Target Project Dependencies = " + this.targetProjectDependencies);
		System.err.println("Id Prefix= " + this.idPrefix);
		System.err.println("Props = " + this.props );
		List<String> sourceIds = new ArrayList<String>(this.couplingsMap.keySet());
		Collections.sort(sourceIds);
		System.err.println("Couplings [" + sourceIds.size() + "]:");
		for (String sourceId : sourceIds) {
			Coupling coupling = this.couplingsMap.get(sourceId);
			System.err.println("> " + coupling);
		}
		System.err.println("Missing Required Projects = " + this.missingRequiredProjects);
		System.err.println("Missing Required Bundles:");
		Map<String, Collection<Element>> map = new HashMap<String, Collection<Element>>();
		for (Map.Entry<IFile, UnmodifiablePair<Collection<Element>, Collection<Element>>> entry : this.missingBundleEntries.entrySet()) {
			map.put(entry.getKey().toString(), entry.getValue().second);
		}
		List<String> fileNames = new ArrayList<String>(map.keySet());
		Collections.sort(fileNames);
		for (String fileName : fileNames) {
			System.err.println("Bundle: " + fileName);
			Map<String,Element> subMap = new HashMap<String, Element>();
			for (Element missingEntry : map.get(fileName)) {
				subMap.put(missingEntry.valueOf("@key"), missingEntry);
			}
			List<String> keys = new ArrayList<String>(subMap.keySet());
			Collections.sort(keys);
			for (String key : keys) {
				System.err.println("> " + subMap.get(key));
			}
		}
		System.err.println();
	}
	
	/**
	 * Node of the tree the user picks an import target from; each node knows its children, and its
	 * parent once that parent is built.
	 */
	public static final class TargetNode {

		public final String fullId;
		public final String qualifiedName;
		public final String label;
		public final Image image;
		public final TargetNode[] children;
		private TargetNode parentNode;
		
		/**
		 * Builds a node that is not backed by a model element, such as the proposed new module
		 * view.
		 */
		private TargetNode(String fullId, String label, Image image, String qualifiedName, List<TargetNode> childNodes) {
			super();
			this.qualifiedName = qualifiedName;
			this.fullId = fullId;
			this.label = label;
			this.image = image;
			Assert.isTrue(!StringUtils.isBlank(this.label));
			Assert.isNotNull(this.image);
			// Children are copied into an array and get this node as their parent, so a child must
			// not be passed to two parents.
			this.children = childNodes.toArray(new TargetNode[0]); 
			for (TargetNode child : this.children) {
				child.parentNode = this;
			}
		}
		
		private TargetNode(final IMFElement element, List<TargetNode> childNodes) {
			super();
			this.qualifiedName = element.getQName().getQualifiedName();
			// The web model has no usable id here, so its qualified name serves as its id and
			// matches the WebModel case in registerCoupling.
			this.fullId = element instanceof IWebModel ? this.qualifiedName : element.valueOf("@id");
			this.label = WebMLElementLabelProvider.INSTANCE.getText(element);
			this.image = WebMLElementLabelProvider.INSTANCE.getImage(element);
			Assert.isTrue(!StringUtils.isBlank(this.label));
			Assert.isNotNull(this.image);
			this.children = childNodes.toArray(new TargetNode[0]); 
			for (TargetNode child : this.children) {
				child.parentNode = this;
			}
		}

		public TargetNode getParentNode() {
			return this.parentNode;
		}
		/**
		 * Returns null for elements that cannot host imported fragments, so those elements and
		 * their subtrees are left out; skipped tags are checked on children only, never on the
		 * starting element.
		 */
		private static TargetNode computeTargetNodes(IMFElement element, Set<String> tagsToSkip, TargetNode extraTargetNode) {
			if (!(element instanceof IWebProject) && 
				!(element instanceof IWebModel) && 
				!(element instanceof ISiteView)  && 
				!(element instanceof IServiceView)  && 
				!(element instanceof IModuleView)  && 
				!(element instanceof IArea)  && 
				!(element instanceof IServicePort)  && 
				!(element instanceof IJob) && 
				!(element instanceof IModulePackage)) {
				return null;
			}

			List<TargetNode> children = new ArrayList<TargetNode>();
			for (IMFElement child : element.selectElements("*")) {
				if (tagsToSkip != null && tagsToSkip.contains(child.getQName().getQualifiedName())) {
					continue;
				}
				TargetNode childNode = computeTargetNodes(child, tagsToSkip, null);
				if (childNode != null) {
					children.add(childNode);
				}
			}

			// Children are sorted by label ignoring case, and the extra node is then put first so
			// it stays on top.
			Collections.sort(children, new Comparator<TargetNode>() {
				@Override
				public int compare(TargetNode o1, TargetNode o2) {
					return o1.label.compareToIgnoreCase(o2.label);
				}
			});
			if (extraTargetNode != null) {
				children.add(0, extraTargetNode);
			}
			
			return new TargetNode(element, children);
		}
		
		/**
		 * Depth-first search of this subtree by full id; returns the first match, or null when
		 * none is found or the id is null.
		 */
		public TargetNode getTargetNodeByFullId(String fullId) {
			if (fullId == null) {
				return null;
			}
			if (fullId.equals(this.fullId)) {
				return this;
			}
			for (TargetNode child : children) {
				TargetNode found = child.getTargetNodeByFullId(fullId);
				if (found != null) {
					return found;
				}
			}
			return null;
		}
	}
}
