/*
 * Models an enterprise project that holds settings shared by a set of sub projects. storeInfo
 * parses the enterprise project's WebProject XML root. It records the declared SubProject entries
 * (handles, project set, preferred logic ids, default web model project) and caches the shared
 * child elements and reserved attributes under CacheKey keys. doUpdateDocument later copies those
 * cached parts into a sub project's XML document, and doUpdateModel applies them to a loaded model
 * through an operation manager. Project-id lookups combine the preferred logic ids with the sub
 * projects' physical ids, and a per-project cache turns them into id replacers; storeInfo clears
 * and refills all of this state on each read.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.IPropertiesValidator;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.WebMLReferencedProjectsProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

final class EnterpriseProject extends AbstractXMLEPSubProject implements IEnterpriseProject {
	/**
	 * Name prefix of the fake enterprise project built for a shared project; readModelDocument
	 * strips it and requires the rest to equal the source shared sub project's name, e.g.
	 * "*_EP_Foo" must pair with a sub project named "Foo".
	 */
	static final String PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT = "*_EP_"; //$NON-NLS-1$

	/**
	 * Qualified tags of direct WebProject children that storeInfo caches and the update methods
	 * transfer; the next two sets do the same for children of ServiceDataProviders and of
	 * WebModel.
	 */
	private static final Set<String> WEB_PROJECT_CHILDREN_TAGS;
	private static final Set<String> SERVICE_DATA_PROVIDERS_CHILDREN_TAGS;
	private static final Set<String> WEB_MODEL_CHILDREN_TAGS;
	/**
	 * Attributes of WebProject and WebModel owned by the enterprise project: storeInfo caches
	 * their values, isReservedAttributeFor reports them, and WritingAttributeFilter keeps other
	 * projects from writing them.
	 */
	private static final Set<String> WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES;
	private static final Set<String> WEB_MODEL_RESERVED_ATTRIBUTE_NAMES;
	/**
	 * The only SECURITY-typed WebProject attributes that are still kept as reserved names.
	 */
	private static final Set<String> WEB_PROJECT_DIGEST_BLOB_ATTRIBUTE_NAMES;

	static {
		// web project
		{
			Set<String> webProjectChildrenTags = Sets.newHashSet();
			webProjectChildrenTags.add("BundleKey");
			webProjectChildrenTags.add("RunningProfiles");
			webProjectChildrenTags.add("Property");
			webProjectChildrenTags.add("ReferencedProject");
			WEB_PROJECT_CHILDREN_TAGS = Collections.unmodifiableSet(webProjectChildrenTags);
		}
		// service data providers
		{
			Set<String> serviceDataProvidersChildrenTags = Sets.newHashSet();
			serviceDataProvidersChildrenTags.add("SMTPServer");
			serviceDataProvidersChildrenTags.add("CookieStorageProvider");
			serviceDataProvidersChildrenTags.add("XsdProvider");
			serviceDataProvidersChildrenTags.add("WebServiceProvider");
			serviceDataProvidersChildrenTags.add("ServiceDataProvider");
			SERVICE_DATA_PROVIDERS_CHILDREN_TAGS = Collections.unmodifiableSet(serviceDataProvidersChildrenTags);
		}
		// web model
		{
			Set<String> webModelChildrenTags = Sets.newHashSet();
			webModelChildrenTags.add("ContextParameter");
			webModelChildrenTags.add("Locale");
			webModelChildrenTags.add("ConditionExpression");
			WEB_MODEL_CHILDREN_TAGS = Collections.unmodifiableSet(webModelChildrenTags);
		}

		// web project digest blob attributes
		{
			Set<String> webProjectDigestBlobAttributeNames = Sets.newHashSet();
			webProjectDigestBlobAttributeNames.add("protectBLOB");
			webProjectDigestBlobAttributeNames.add("blobDigestId");
			webProjectDigestBlobAttributeNames.add("blobDigestWithSessionId");
			webProjectDigestBlobAttributeNames.add("blobDigestType");
			webProjectDigestBlobAttributeNames.add("blobDigestProviderClass");
			webProjectDigestBlobAttributeNames.add("blobDigestAlgorithm");
			WEB_PROJECT_DIGEST_BLOB_ATTRIBUTE_NAMES = Collections.unmodifiableSet(webProjectDigestBlobAttributeNames);
		}

		// web project reserved attributs
		{
			Set<String> webProjectReservedAttributeNames = Sets.newHashSet();
			// Reserved WebProject names come from the attributes its clipboard handler copies,
			// minus "gr:" names, enterpriseProject, and SECURITY-typed names outside the digest
			// blob set; e.g. "blobDigestAlgorithm" is kept while any other SECURITY attribute is
			// dropped.
			AbstractMFClipboardHandler webProjectClipboardHandler = EnterpriseProject
					.getClipboardHandlerForQualifiedName("WebProject");
			for (IClipboardAttributeDescriptor descr : webProjectClipboardHandler.getAttributesToCopy()) {
				String attrName = descr.getAttributeName();
				if (attrName.startsWith("gr:"))
					continue;
				if ("enterpriseProject".equals(attrName))
					continue;
				if (descr.getDocAttributeType() == WebMLDocAttributeType.SECURITY) {
					if (!WEB_PROJECT_DIGEST_BLOB_ATTRIBUTE_NAMES.contains(attrName))
						continue;
				}
				webProjectReservedAttributeNames.add(attrName);
			}
			WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES = Collections.unmodifiableSet(webProjectReservedAttributeNames);
		}

		// web model reserved attributs
		{
			Set<String> webModelReservedAttributeNames = Sets.newHashSet();
			// defaultLocale is the only reserved WebModel attribute.
			webModelReservedAttributeNames.add("defaultLocale");
			WEB_MODEL_RESERVED_ATTRIBUTE_NAMES = Collections.unmodifiableSet(webModelReservedAttributeNames);
		}
	}

	/**
	 * Kept in step with projects below: both are filled only in storeInfo, starting with the
	 * enterprise project itself, and a project appears in both or neither.
	 */
	private final Map<IProject, IEPSubProjectHandle> epSubProjectHandlesByProject = Maps.newHashMap();
	private final Set<IProject> projects = Sets.newHashSet();

	/**
	 * projectId values from SubProject entries, keyed by project name; entries with the enterprise
	 * or data model nature never land here, because storeInfo discards their ids.
	 */
	private final Map<String, String> preferredLogicIdByProjectName = Maps.newHashMap();

	/**
	 * Built lazily per project and emptied in storeInfo, since the ids it derives depend on the
	 * parsed SubProject entries.
	 */
	private final LoadingCache<IProject, MultiFileProjectSaver.IProjectIdsReplacer> projectIdsReplacerCache = //
			CacheBuilder.newBuilder().build(new CacheLoader<IProject, MultiFileProjectSaver.IProjectIdsReplacer>() {
				@Override
				public MultiFileProjectSaver.IProjectIdsReplacer load(IProject prj) throws Exception {
					// Enterprise and data model projects get the fixed ids "prj0" and "prj1" for
					// both values; a fake shared enterprise project only accepts its source shared
					// project and uses that project's physical id twice; any other project pairs
					// its used id (preferred logic id first, else physical id) with its physical
					// id.
					String physicalProjectId, usedProjectId;
					if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
						physicalProjectId = usedProjectId = "prj0";
					} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature")) {
						physicalProjectId = usedProjectId = "prj1";
					} else if (fSourceSharedSubProject != null) {
						IProject sourceSharedProject = fSourceSharedSubProject.getProject();
						Preconditions.checkState(prj.equals(sourceSharedProject),
								"Invalid prject %s vs %s", prj, sourceSharedProject);
						IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(prj);
						usedProjectId = physicalProjectId = epSubProject.getPhysicalProjectId();
					} else {
						usedProjectId = getUsedProjectId(prj.getName());
						IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(prj);
						physicalProjectId = epSubProject.getPhysicalProjectId();
					}
					return EnterpriseCore.buildProjectIdsReplacer(usedProjectId, physicalProjectId);
				}
			});

	/**
	 * Null when reading the referenced projects failed in storeInfo.
	 */
	private IProject[] fReferencedProjects;
	private IProject defaultWebModelProject;
	/**
	 * Set once through setSourceSharedSubProject, and only on a fake project.
	 */
	private IEPSubProject fSourceSharedSubProject;


	EnterpriseProject(IProject project) {
		super(project, "com.cyderex.ide.EnterpriseNature");
	}

	/**
	 * Used only for the fake enterprise project of a shared project.
	 */
	final void setSourceSharedSubProject(final IEPSubProject sourceSharedSubProject) {
		// Callable once, only on a fake project and with a non-null value; it has to run before
		// readModelDocument handles a prefixed name, which requires the field to be set.
		Preconditions.checkState(fSourceSharedSubProject == null,
				"Cannot set source shared sub project %s because it's alrady set as %s",
				sourceSharedSubProject, fSourceSharedSubProject);
		Preconditions.checkState(isFakeProject);
		fSourceSharedSubProject = Preconditions.checkNotNull(sourceSharedSubProject);
	}

	final IEPSubProject getSourceSharedSubProject() {
		return fSourceSharedSubProject;
	}

	@Override
	protected Document readModelDocument(final IProject project, IEnterpriseProject ownerEnterpriseProject)
			throws MFException, IMFModelConverter.ModelConverterException, CoreException {
		// Names without the shared prefix use the normal read; prefixed names get a model
		// generated from a template instead of reading files.
		final String prjectName = project.getName();
		if (!prjectName.startsWith(PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT))
			return super.readModelDocument(project, ownerEnterpriseProject);
		Preconditions.checkNotNull(fSourceSharedSubProject);
		final String sharedProjectNameTemp = prjectName.substring(PREFIX_PROJECT_NAME_FOR_SHARED_PROJECT.length());
		final String sharedProjectName = fSourceSharedSubProject.getName();
		Preconditions.checkState(sharedProjectNameTemp.equals(sharedProjectName),
				"Wrong shared project names %s and %s", sharedProjectNameTemp, sharedProjectName);
		IProject sharedProject = Workspaces.getRoot().getProject(sharedProjectName);
		String sharedProjectId = fSourceSharedSubProject.getPhysicalProjectId();
		// With no physical id, a project carrying wrprojectnature receives a freshly generated
		// random id; any other project fails here.
		if (Strings.isNullOrEmpty(sharedProjectId)) {
			if (ProjectNatures.hasNature(sharedProject, "com.cyderex.ide.wrprojectnature")) {
				sharedProjectId = EnterpriseIdProviderSupport.generateRandomProjectId(null, null);
			} else {
				throw new RuntimeException("Missing physical project id for project " + sharedProject);
			}
		}
		// Name handed to the template as the data model project of the shared project, e.g.
		// "*_DMP_Foo".
		String dmpName = "*_DMP_" + sharedProjectName;
		String sharedProjectNatureId = null;
		// Takes the first nature in ENTERPRISE_COMPONING_PROJECT_NATURES that the shared project
		// has, so the order of that list decides between several matches.
		for (String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES)
			if (ProjectNatures.hasNature(sharedProject, natureId)) {
				sharedProjectNatureId = natureId;
				break;
			}
		Preconditions.checkState(!Strings.isNullOrEmpty(sharedProjectNatureId),
				"Cannot retrieve nature id for %s", project);
		// Any Throwable raised while filling the template is wrapped in an MFException naming the
		// project.
		try {
			Map<String, Object> params = Maps.newHashMap();
			params.put("dataModelProject", dmpName);
			params.put("sharedProjectId", sharedProjectId);
			params.put("sharedProject", sharedProjectName);
			params.put("sharedProjectNatureId", sharedProjectNatureId);
			return EnterpriseCore.createFakeModelFromTemplate(
					"SharedProjectParts/EnterpriseProjectPart.template", params); //$NON-NLS-1$
		} catch (final Throwable exception) {
			throw new MFException("Cannot create model part for " + project, exception); //$NON-NLS-1$
		}
	}

	@Override
	public IProject[] getReferencedProjects() {
		checkStatus();
		return fReferencedProjects;
	}

	@Override
	public IProject getDefaultWebModelProject() {
		// Unlike the other accessors it skips checkStatus; null unless storeInfo met a SubProject
		// entry marked default with the web model nature.
		return defaultWebModelProject;
	}

	@Override
	public Collection<IEPSubProjectHandle> getProjectHandles() {
		checkStatus();
		// A read-only view over the live map, so it follows later storeInfo refills.
		return Collections.unmodifiableCollection(epSubProjectHandlesByProject.values());
	}

	public IEPSubProjectHandle getProjectHandle(IProject project) {
		checkStatus();
		return epSubProjectHandlesByProject.get(project);
	}

	@Override
	public Collection<IProject> getProjects() {
		checkStatus();
		return doGetProjects();
	}

	Collection<IProject> doGetProjects() {
		return Collections.unmodifiableSet(projects);
	}

	@Override
	public String getUsedProjectId(final String projectName) {
		checkStatus();
		if (Strings.isNullOrEmpty(projectName))
			return null;
		IProject prj = Workspaces.getRoot().getProject(projectName);
		Preconditions.checkState(getProjects().contains(prj), "Unknown project %s inside %s", prj, this);
		String usedProjectId = doGetUsedProjectId(prj);
		// also checks special fixed project ids
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature")) {
			Preconditions.checkState("prj0".equals(usedProjectId), //$NON-NLS-1$
					"Wrong used project id %s for project %s", usedProjectId, prj);
		} else if (ProjectNatures.hasNature(prj, "com.cyderex.ide.DataModelNature")) {
			Preconditions.checkState("prj1".equals(usedProjectId), // $NON-NLS-1$
					"Wrong used project id %s for project %s", usedProjectId, prj);
		}
		return usedProjectId;

	}

	/**
	 * A preferred logic id wins over the physical id; null when there is neither and no sub
	 * project object exists.
	 */
	private String doGetUsedProjectId(IProject prj) {
		String logicId = getPreferredLogicId(prj.getName());
		if (!Strings.isNullOrEmpty(logicId))
			return logicId;
		IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(prj);
		if (epSubProject == null)
			return null;
		return epSubProject.getPhysicalProjectId();
	}

	@Override
	public Map<IProject, String> getUsedProjectIds() {
		Map<IProject, String> map = Maps.newHashMap();
		for (IProject prj : getProjects()) {
			String usedProjectId = getUsedProjectId(prj.getName());
			if (Strings.isNullOrEmpty(usedProjectId)) {
				Logs.logError("Missing used project id for " + prj);
			} else {
				if (map.values().contains(usedProjectId))
					Logs.logError("Used project id " + usedProjectId + " already used");
				map.put(prj, usedProjectId);
			}
		}
		return Collections.unmodifiableMap(map);
	}

	public String getPreferredLogicId(String projectName) {
		checkStatus();
		return preferredLogicIdByProjectName.get(projectName);
	}

	@Override
	public MultiFileProjectSaver.IProjectIdsReplacer getProjectIdsReplacer(IProject project) {
		// getUnchecked wraps any loader failure; it is rethrown with the project and this
		// enterprise project named.
		try {
			return projectIdsReplacerCache.getUnchecked(project);
		} catch (Throwable exception) {
			throw new RuntimeException(
					"Cannot create " + DefaultProjectIdsReplacer.class + " for sub project " //$NON-NLS-1$ //$NON-NLS-2$
							+ project + " of " + this, //$NON-NLS-1$
					exception);
		}
	}

	@Override
	public Collection<? extends IEPSubProject> getEPSubProjects() {
		return getEPSubProjects(null, false);
	}

	/**
	 * A null excludingProject excludes nothing because equals(null) is false; projects with no sub
	 * project object are skipped, and withoutCheck is handed to the lookup unchanged.
	 */
	Collection<? extends IEPSubProject> getEPSubProjects(@Nullable IProject excludingProject, boolean withoutCheck) {
		checkStatus();
		Set<IEPSubProject> subProjects = Sets.newHashSet();
		for (IProject prj : projects) {
			if (prj.equals(excludingProject))
				continue;
			IEPSubProject x = EnterpriseCore.getDefault().getEPSubProject(prj, withoutCheck);
			if (x != null) {
				subProjects.add(x);
			}
		}
		return subProjects;
	}

	@Override
	public boolean isReservedAttributeFor(String attributeName, IMFElement sourceElement) {
		if (sourceElement instanceof IWebProject)
			return WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES.contains(attributeName);
		if (sourceElement instanceof IWebModel)
			return WEB_MODEL_RESERVED_ATTRIBUTE_NAMES.contains(attributeName);
		return false;
	}

	@Override
	public Set<String> getAllUsedIds() {
		Set<String> allUsedIds = Sets.newHashSet();
		for (IEPSubProject subProject : getEPSubProjects()) {
			allUsedIds.addAll(((AbstractXMLEPSubProject) subProject).getUsedIds(this));
		}
		return allUsedIds;
	}

	@Override
	protected MultiFileProjectLoader.IValidation createFileAccepter(IProject project) {
		final IFile modelFile = project.getFile("Model.wr");
		final IFile webModelFile = project.getFile(new Path("Model/WebModel/Properties.wr"));
		return new MultiFileProjectLoader.IValidation() {
			@Override
			public boolean acceptFile(IFile input) {
				if (modelFile.equals(input))
					return true;
				if (webModelFile.equals(input))
					return true;
				return false;
			}
		};
	}

	@Override
	protected void storeInfo(Element webProjectElement, IProject ep) {
		try {
			fReferencedProjects = WebMLReferencedProjectsProvider.readReferencedProjects(webProjectElement);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			fReferencedProjects = null;
		}
		// Clearing first lets a repeated read start fresh; without it the duplicate check below
		// would reject every entry seen before.
		epSubProjectHandlesByProject.clear();
		projects.clear();
		preferredLogicIdByProjectName.clear();
		defaultWebModelProject = null;
		this.projectIdsReplacerCache.invalidateAll();

		// The enterprise project is registered first, so a SubProject entry naming it later fails
		// the duplicate check and is skipped.
		IEPSubProjectHandle epSubProjectHandle = new _EPSubProjectHandle(project,
				"com.cyderex.ide.EnterpriseNature");
		epSubProjectHandlesByProject.put(epSubProjectHandle.getProject(), epSubProjectHandle);
		projects.add(epSubProjectHandle.getProject());

		for (Object childNode : webProjectElement.elements()) {
			final Element element = (Element) childNode;
			final String tag = element.getQualifiedName();
			if ("SubProject".equals(tag)) {
				String natureId = element.attributeValue("natureId");
				String logicId = element.attributeValue("projectId");
				// Ids of enterprise and data model entries are fixed; a mismatch is only logged,
				// and the id is dropped in both cases so no preferred logic id is kept for them.
				if (!Strings.isNullOrEmpty(logicId)) {
					if ("com.cyderex.ide.EnterpriseNature".equals(natureId)) {
						if (!"prj0".equals(logicId))
							Logs.logError("Invalid logic id for:\n" + element.asXML());
						logicId = null;// fixed
					} else if ("com.cyderex.ide.DataModelNature".equals(natureId)) {
						if (!"prj1".equals(logicId))
							Logs.logError("Invalid logic id for:\n" + element.asXML());
						logicId = null; // fixed
					}
				}
				String projectName = element.attributeValue("name");
				IEPSubProjectHandle subProjectHandle;
				// An empty name, a nature the accessible project lacks, or a duplicate lands in
				// the catch: the entry is logged as a warning and skipped together with its logic
				// id and default flag.
				try {
					IProject prj = Workspaces.getRoot().getProject(projectName);
					Preconditions.checkState(!Strings.isNullOrEmpty(projectName));
					subProjectHandle = new _EPSubProjectHandle(prj, natureId);

					Preconditions.checkState(!epSubProjectHandlesByProject.containsKey(subProjectHandle.getProject())
							&& !projects.contains(subProjectHandle.getProject()),
							"The project handle has been already registered:\n%s", subProjectHandle);

					projects.add(subProjectHandle.getProject());
					epSubProjectHandlesByProject.put(subProjectHandle.getProject(), subProjectHandle);
				} catch (Throwable exception) {
					Logs.logWarning(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
					continue;
				}
				if (!Strings.isNullOrEmpty(logicId))
					preferredLogicIdByProjectName.put(projectName, logicId);
				// Only a web model entry may be the default; when several are marked, the last one
				// wins.
				boolean isDefault = "true".equals(element.attributeValue("default")); //$NON-NLS-1$
				if (isDefault) {
					if ("com.cyderex.ide.WebModelNature".equals(natureId))
						defaultWebModelProject = subProjectHandle.getProject();
					else
						Logs.logError("Invalid default state for:\n" + element.asXML());
				}
			} else if (WEB_PROJECT_CHILDREN_TAGS.contains(tag)) {
				// Cached under the enterprise project and the tag, the same key shape that
				// doUpdateDocument and doUpdateModel read back.
				store(element, new CacheKey(ep, tag));
			} else if ("ServiceDataProviders".equals(tag)) {
				// Only the listed provider children are cached; the ServiceDataProviders element
				// and its attributes are not.
				Element serviceDataProvidersElement = element;
				for (Object childNode1 : serviceDataProvidersElement.elements()) {
					Element childElement = (Element) childNode1;
					String childTag = childElement.getQualifiedName();
					if (SERVICE_DATA_PROVIDERS_CHILDREN_TAGS.contains(childTag)) {
						store(childElement, new CacheKey(ep, childTag));
					}
				}
			} else if ("WebModel".equals(tag)) {
				Element webModelElement = element;
				for (Object childNode1 : webModelElement.elements()) {
					Element childElement = (Element) childNode1;
					String childTag = childElement.getQualifiedName();
					if (WEB_MODEL_CHILDREN_TAGS.contains(childTag)) {
						store(childElement, new CacheKey(ep, childTag));
					}
				}
				// The WebModel reserved attributes are cached under the "WebModel" key, after its
				// children.
				storeAttributes(WEB_MODEL_RESERVED_ATTRIBUTE_NAMES, webModelElement, new CacheKey(ep,
						"WebModel"));
			}
		}
		// store the reserved attributes of WebProject
		storeAttributes(WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES, webProjectElement, new CacheKey(ep,
				"WebProject"));
	}

	@Override
	public void doUpdateDocument(Document document, IProject project, IEnterpriseProject mainEPSubProject) {
		// Only this enterprise project may act as the main one, and the target project must be one
		// of its declared projects.
		Preconditions.checkArgument(mainEPSubProject == this, "Wrong enterprise project %s instead of %s",
				mainEPSubProject, this);
		if (!projects.contains(project)) {
			throw new NotDeclaredSubProjectException(project, getProject());
		}
		IProject ep = mainEPSubProject.getProject();
		final Element targetRootElement = document.getRootElement();
		// Children stamped for "prj0" are removed before the cached copies are transferred again,
		// so stale copies from an earlier update are replaced instead of piling up.
		updateAttributes(targetRootElement, new CacheKey(ep, "WebProject"));
		removeObsolatedChildren(targetRootElement.elements(), "prj0");
		for (String tag : WEB_PROJECT_CHILDREN_TAGS) {
			transferElements(targetRootElement, new CacheKey(ep, tag), "prj0");
		}
		{
			// ServiceDataProviders is created when missing so the provider elements have a parent;
			// WebModel, by contrast, is updated only if it already exists.
			Element targetServiceDataProvidersElement = (Element) targetRootElement
					.selectSingleNode("ServiceDataProviders");
			if (targetServiceDataProvidersElement == null) {
				targetServiceDataProvidersElement = targetRootElement
						.addElement("ServiceDataProviders");
			}
			if (targetServiceDataProvidersElement != null) {
				removeObsolatedChildren(targetServiceDataProvidersElement.elements(),
						"prj0");
				for (String tag : SERVICE_DATA_PROVIDERS_CHILDREN_TAGS) {
					transferElements(targetServiceDataProvidersElement, new CacheKey(ep, tag),
							"prj0");
				}
			}
		}

		// Control code is recomputed only when a WebModel child transfer reported a change;
		// attribute updates there do not trigger it.
		boolean updateControlCode = false;
		Element targetWebModelElement = (Element) targetRootElement.selectSingleNode("WebModel");
		if (targetWebModelElement != null) {
			removeObsolatedChildren(targetWebModelElement.elements(), "prj0");
			for (String tag : WEB_MODEL_CHILDREN_TAGS) {
				if (transferElements(targetWebModelElement, new CacheKey(ep, tag),
						"prj0"))
					updateControlCode = true;
			}
			updateAttributes(targetWebModelElement, new CacheKey(ep, "WebModel"));
		}
		if (updateControlCode) {
			WebMLModelConverter.updateControlCode(document);
		}
		{
			// The target must be a sub project, never the enterprise project itself, and its root
			// must carry an id.
			Preconditions.checkState(!ProjectNatures.hasNature(project,
					"com.cyderex.ide.EnterpriseNature"));
			String localProjectId = targetRootElement.attributeValue("id");
			Preconditions.checkState(!Strings.isNullOrEmpty(localProjectId));

			// Makes sure the target declares a SubProject entry back to this enterprise project:
			// an existing entry with that name must have the enterprise nature, otherwise one is
			// appended with projectId "prj0".
			String enterpriseProjectName = getName();
			boolean found = false;
			for (final Object child : targetRootElement.elements()) {
				if (!(child instanceof Element)) {
					continue;
				}
				final Element elem = (Element) child;
				if (!"SubProject".equals(elem.getQualifiedName())) {
					continue;
				}
				String subProjectName = elem.attributeValue("name");
				if (enterpriseProjectName.equals(subProjectName)) {
					String elem_natureId = elem.attributeValue("natureId");
					Preconditions.checkState("com.cyderex.ide.EnterpriseNature".equals(elem_natureId),
							"Invalid SubProject@natureId %s instead of %s", elem_natureId,
							"com.cyderex.ide.EnterpriseNature");
					found = true;
					break;
				}
			}
			if (!found) {
				targetRootElement.addElement("SubProject").//
						addAttribute("projectId", "prj0").//
						addAttribute("name", enterpriseProjectName).//
						addAttribute("natureId", "com.cyderex.ide.EnterpriseNature");
			}
		}
	}

	@Override
	public void doUpdateModel(IMFRootElement rootElement, MFOperationManager opMgr, MutableInt modelChangesCount,
			String usedProjectId, IProject mainEnterpriseProject) {
		MFElement parent = (MFElement) rootElement;

		applyAttributesChanges(parent, new CacheKey(project, "WebProject"), opMgr, modelChangesCount,
				usedProjectId);

		{
			MFElement webProjectParent = (MFElement) rootElement;
			for (String tag : WEB_PROJECT_CHILDREN_TAGS) {
				applyChildrenChanges(webProjectParent, new CacheKey(mainEnterpriseProject, tag), opMgr,
						modelChangesCount, usedProjectId);
			}
		}
		{
			// ServiceDataProviders is not created here; when it is absent its provider changes are
			// skipped.
			MFElement serviceDataProvidersParent = (MFElement) rootElement
					.selectSingleElement("ServiceDataProviders");
			if (serviceDataProvidersParent != null) {
				for (String tag : SERVICE_DATA_PROVIDERS_CHILDREN_TAGS) {
					applyChildrenChanges(serviceDataProvidersParent, new CacheKey(mainEnterpriseProject, tag), opMgr,
							modelChangesCount, usedProjectId);
				}
			}
		}
		{
			MFElement webModelParent = (MFElement) rootElement.selectSingleElement("WebModel");
			if (webModelParent != null) {
				// Unlike doUpdateDocument, attribute changes on WebModel also trigger the control
				// code update.
				boolean updateControlCode = false;
				for (String tag : WEB_MODEL_CHILDREN_TAGS) {
					updateControlCode |= applyChildrenChanges(webModelParent, new CacheKey(mainEnterpriseProject, tag),
							opMgr, modelChangesCount, usedProjectId);
				}
				updateControlCode |= applyAttributesChanges(webModelParent, new CacheKey(project,
						"WebModel"), opMgr, modelChangesCount, usedProjectId);
				if (updateControlCode) {
					WebMLModelConverter.updateControlCode(((MFElement) rootElement).getDOMDocument());
				}
			}
		}
	}

	@Override
	protected Collection<IAffectedElementsFinder> computeAffectedElementsFinders() {
		return Lists.newArrayList(AffectedElementsFinders.getByTag("WebProject"));
	}

	@Override
	public Collection<? extends IEPSubProject> getDataModelProjects() {
		Set<IEPSubProject> dataModelProjects = Sets.newHashSet();
		for (IEPSubProject x : getEPSubProjects(null, true)) {
			if (x instanceof DomainModelProject)
				dataModelProjects.add(x);
		}
		return Collections.unmodifiableCollection(dataModelProjects);
	}

	static final class ElementsVisibilityProvider extends ElementsVisibilityProviders.AbstractElementsVisibilityProvider {
		public ElementsVisibilityProvider() {
			super("com.cyderex.ide.EnterpriseNature");
		}

		@Override
		public Boolean canMakeVisible(Element element) {
			String tag = element.getQualifiedName();
			if ("Locale".equals(tag))
				return true;
			if ("BundleKey".equals(tag))
				return true;
			if ("RunningProfiles".equals(tag))
				return true;
			if ("ContextParameter".equals(tag))
				return true;
			if ("ConditionExpression".equals(tag))
				return true;
			if ("SMTPServer".equals(tag))
				return true;
			if ("WebServiceProvider".equals(tag))
				return true;
			if ("ServiceDataProvider".equals(tag))
				return true;
			if ("XsdProvider".equals(tag))
				return true;
			return null;
		}
	}

	static final class PropertiesValidator implements IPropertiesValidator {
		@Override
		public boolean acceptProperties(String tabId, IMFElement model) {
			if (!(model instanceof IWebProject || model instanceof IWebModel)
					|| (!WebMLPropertyGroup.LAYOUT.getId().equals(tabId)
							&& !WebMLPropertyGroup.CONDITION.getId().equals(tabId)
							&& !WebMLPropertyGroup.STATISTICS.getId().equals(tabId) && !WebMLPropertyGroup.BAM
								.getId().equals(tabId))) {
				return !EnterpriseCore.belongsToOtherProject(model);
			}
			return false;
		}
	}

	static final class DestintationInfoFactory extends IDestintationInfoFactory._AbstractDestintationInfoFactory {
		DestintationInfoFactory(IProject project) {
			super(project);
		}

		@Override
		public IDestintationInfoFactory.DestintationInfo computePromotingDestinationInfo(MFElement mfElement,
				DestinationFileInfoCache destinationFileInfoCache) {
			IMFElement parent = mfElement.getParentElement();
			if (parent instanceof IWebModel) {
				return getWebModelDestinationInfo(destinationFileInfoCache);
			} else if (parent instanceof IServiceDataProviders) {
				return getServiceDataProvidersDestinationInfo(destinationFileInfoCache);
			} else if (parent instanceof IWebProject) {
				return getWebProjectDestinationInfo(destinationFileInfoCache);
			} else if (parent instanceof IRunningProfiles) {
				return getRunningProfilesDestinationInfo(destinationFileInfoCache);
			}
			return null;
		}

		@Override
		public Element computeTargetElementForPromotingAttributeFrom(String attrName, IMFElement sourceElement,
				DestinationFileInfoCache destinationFileInfoCache) {
			if (sourceElement instanceof IWebProject) {
				return getWebProjectDestinationInfo(destinationFileInfoCache).targetParent;
			}
			return null;
		}

		@Override
		public boolean alreadyExists(Element element, IDestintationInfoFactory.DestintationInfo destinationInfo) {
			String tag = element.getQualifiedName();
			if ("ReferencedProject".equals(tag)) {
				String name = element.attributeValue("name");
				if (!Strings.isNullOrEmpty(name)) {
					for (Object e : destinationInfo.targetParent.elements()) {
						if (e instanceof Element) {
							Element child = (Element) e;
							if (child.getQualifiedName().equals(tag)) {
								if (name.equals(child.attributeValue("name")))
									return true;
							}
						}
					}
				}
			}
			return super.alreadyExists(element, destinationInfo);
		}
	}

	static final class WritingAttributeFilter implements WritingAttributeFilterProvider.IWritingAttributeFilter {
		@Override
		public boolean canBeWrittenInProject(Attribute attribute, IProject project) {
			// currentEnterpriseProjectName on WebProject and id on SubProject are never written;
			// enterprise projects write everything else, and other projects skip reserved names
			// only on the matching tag, e.g. defaultLocale on WebModel is refused but on another
			// tag is written.
			String attrName = attribute.getQualifiedName();
			Element parent = attribute.getParent();
			Preconditions.checkNotNull(parent, "Missing owner element for attribute %s", attrName);
			String parentTag = parent.getQualifiedName();
			if ("WebProject".equals(parentTag)
					&& "currentEnterpriseProjectName".equals(attrName))
				return false;
			if ("SubProject".equals(parentTag) && "id".equals(attrName))
				return false;
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature"))
				return true;
			if (WEB_PROJECT_RESERVED_ATTRIBUTE_NAMES.contains(attrName)
					&& "WebProject".equals(parentTag))
				return false;
			if (WEB_MODEL_RESERVED_ATTRIBUTE_NAMES.contains(attrName)
					&& "WebModel".equals(parentTag))
				return false;
			return true;
		}
	}

	static final class AffectedElementsFinder extends IAffectedElementsFinder.DefaultAffectedElementsFinder {
		@Override
		public void computeAffectedElements(@Nonnull IMFRootElement rootElement, Collection<IMFElement> set) {
			set.add(rootElement);
			// ServiceDataProviders
			IMFElement serviceDataProvidersElement = rootElement
					.selectSingleElement("ServiceDataProviders");
			if (serviceDataProvidersElement != null) {
				set.add(serviceDataProvidersElement);
				set.addAll(serviceDataProvidersElement.selectElements(".//*")); //$NON-NLS-1$
			}
			// WebModel
			IMFElement webModelElement = rootElement.selectSingleElement("WebModel");
			if (webModelElement != null) {
				set.add(webModelElement);
			}

		}

		@Override
		public void computeOtherAffectedElements(@Nonnull IMFRootElement rootElement, Collection<IMFElement> set) {
			// Casts the root to IWebProject and adds its SubProject list entries.
			set.addAll(((IWebProject) rootElement).getSubProjectList());
		}
	}

	private static final class _EPSubProjectHandle implements IEPSubProjectHandle {
		private final IProject project;
		private final String natureId;
		/**
		 * Built lazily by toString and kept afterwards.
		 */
		private String asString;

		_EPSubProjectHandle(IProject project, String natureId) {
			// The project must be non-null and the nature non-empty; the nature is checked only
			// when the project is accessible, so closed or missing projects are still accepted.
			this.project = Preconditions.checkNotNull(project);
			this.natureId = natureId;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
			if (project.isAccessible())
				Preconditions.checkState(ProjectNatures.hasNature(project, natureId),
						"The project %s has not nature %s", project, natureId);
		}

		@Override
		public IProject getProject() {
			return this.project;
		}

		@Override
		public String getNatureId() {
			return this.natureId;
		}

		private String computeAsString() {
			return getClass().getSimpleName() + ":" + project + " (" + natureId + ")";
		}

		@Override
		public final String toString() {
			// If building the text throws, the error is logged and Object's toString is cached
			// instead, so later calls do not retry.
			if (this.asString == null) {
				try {
					this.asString = computeAsString();
				} catch (Throwable exception) {
					Logs.logError(exception, null);
				}
			}
			if (this.asString == null)
				this.asString = super.toString();
			return this.asString;
		}
	}
}
