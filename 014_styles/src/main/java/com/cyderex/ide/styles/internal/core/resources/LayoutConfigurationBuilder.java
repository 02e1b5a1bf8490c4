/*
 * Validates a style project's Layout.xml and reports every finding as a marker on the project or
 * on that file. build parses the file with dom4j and then checks, in order: output folders,
 * default layouts and their parameter values (at root level and per ComponentConfiguration),
 * default pages, and the declared resources. The resource phase checks duplicate names and
 * always-required resources, then walks the requirement graph depth first with cycle detection and
 * a shared status map. Per-resource checks return 0 or IMarker.SEVERITY_ERROR and are combined so
 * that any error marks the whole result. clean only removes style markers, and the constructor
 * requires the project to have a style nature.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.ExtraBuilder;
import com.cyderex.commons.mf.ui.core.resources.WRMarker;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyProblem;
import com.cyderex.ide.styles.IStylesConstants;
import com.cyderex.ide.styles.ResourceVersionComparator;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.styles.internal.editors.RequiredResource;
import com.cyderex.ide.styles.internal.editors.RequiredResources;
import com.cyderex.ide.styles.internal.editors.ResourceModel;
import com.cyderex.ide.styles.internal.editors.ResourceModelSlot;
import com.cyderex.ide.styles.internal.editors.ResourcesModel;
import com.cyderex.ide.styles.internal.editors.StyleNativePluginManager;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.internal.nativ.editors.INativePluginManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Custom builder for Layout Configuration. This builder removes all problems
 * from the Style Project and checks the Layout.xml to verify that the default
 * layouts exist. It also validates inclusions and dependencies.
 */
public class LayoutConfigurationBuilder extends ExtraBuilder {

	/**
	 * Resolves the style nature once from the project; Guava's checkState throws
	 * IllegalStateException when no nature id is found, so a builder cannot exist for a non-style
	 * project.
	 */
	public LayoutConfigurationBuilder(IProject project) {
		super(project);
		styleNatureId = StylesPlugin.getStyleProjecNature(project);
		Preconditions.checkState(!Strings.isNullOrEmpty(styleNatureId));
	}

	/**
	 * Both clean and build work on this project-root file; nothing else in this class reads a
	 * different configuration file.
	 */
	public IFile getSourceFile() {
		return project.getFile("Layout.xml");
	}

	public final String getStyleNatureId() {
		return styleNatureId;
	}

	/**
	 * Only StyleMarker problems are removed here, on the project and, when present, on Layout.xml;
	 * build also clears WRMarker problems on the file.
	 */
	public void clean(IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 1);
		sub.beginTask("Cleaning Layout Configuration", 1);
		IFile layoutConfFile = getSourceFile();
		StyleMarker.clearProblems(project);
		if (layoutConfFile.exists()) {
			StyleMarker.clearProblems(layoutConfFile);
		}
	}

	/**
	 * The budget of 11 units is spent as 1 (parse) + 2 (output folders) + 2 (layouts) + 2 (pages)
	 * + 2 (component layouts) + 2 (resources). Markers are cleared before checking so each build
	 * reports a fresh set.
	 */
	public void build(IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 11);
		sub.beginTask("Checking Layout Configuration", 11);

		IFile layoutConfFile = getSourceFile();
		if (layoutConfFile.exists()) {
			StyleMarker.clearProblems(layoutConfFile.getProject());
			StyleMarker.clearProblems(layoutConfFile);
			WRMarker.clearProblems(layoutConfFile);
		} else {
			// Without the file nothing else can be checked, so the error goes on the project and
			// the build stops here.
			StyleMarker.addProblem(layoutConfFile.getProject(), IMarker.SEVERITY_ERROR, "Missing Layout Configuration file");
			return;
		}

		Document layoutConf;
		// Any failure while opening, parsing or closing the stream becomes a single error on the
		// file, and the remaining work is set to zero before returning.
		try {
			SAXReader xmlReader = new SAXReader();
			InputStream inStream = layoutConfFile.getContents();
			try {
				layoutConf = xmlReader.read(inStream);
			} finally {
				inStream.close();
			}
		} catch (Throwable e) {
			StyleMarker.addProblem(layoutConfFile, IMarker.SEVERITY_ERROR, "Error reading Layout Configuration file");
			sub.setWorkRemaining(0);
			return;
		}
		sub.worked(1);

		// Each OutputFolder child must name an accessible folder; with no OutputFolder element at
		// all, only the copy-everything warning is added.
		final List<Element> outputFolderElements = Elements.elements(layoutConf.getRootElement(), "OutputFolder");

		if (!outputFolderElements.isEmpty()) {
			for (final Element outputFolderElement : outputFolderElements) {
				String path = outputFolderElement.attributeValue("path");
				checkOutputFolder(layoutConfFile, path);
			}
		} else {
			StyleMarker.addProblem(layoutConfFile, IMarker.SEVERITY_WARNING,
					"No output folder specified: all folders will be copied to the output");
		}

		sub.worked(2);

		// Every root attribute whose name ends in "Layout" names a default layout, and a blank
		// value means "not set". Parameters are checked only when checkLayoutExistance returns
		// true, so a missing template yields one marker instead of a second round of parameter
		// errors.
		@SuppressWarnings("unchecked")
		List<Attribute> allLayouts = layoutConf.getRootElement()
				.selectNodes("@*[ends-with(name(), 'Layout')]");
		for (Attribute layout : allLayouts) {
			String layoutName = layout.getValue();
			if (StringUtils.isBlank(layoutName)) {
				continue;
			}
			IElementLayout.Type layoutType = IElementLayout.Type.getType(layout);
			if (!checkLayoutExistance(layoutConfFile, layoutType, null, layoutName)) {
				continue;
			}
			checkLayoutParameters(layoutConfFile, layoutConf.getRootElement(),
					null, layoutType, layoutName);
		}
		sub.worked(2);

		// Root attributes ending in "Page" name default pages, and only their existence is
		// checked.
		@SuppressWarnings("unchecked")
		List<Attribute> allPages = layoutConf.getRootElement().selectNodes(
				"@*[ends-with(name(), 'Page')]");
		for (Attribute page : allPages) {
			String pageName = page.getValue();
			if (StringUtils.isBlank(pageName)) {
				continue;
			}
			IStylePage.Type pageType = IStylePage.Type.getType(page);
			checkPageExistance(layoutConfFile,
					pageType, pageName);
		}
		sub.worked(2);

		// Check component configuration
		@SuppressWarnings("unchecked")
		List<Element> unitConfigs = layoutConf.getRootElement().selectNodes(
				"ComponentConfiguration[@componentType]");
		// The same layout checks are repeated with componentType passed as unitType, so component
		// layouts are looked up under Components/<type>/ and their parameters are read from this
		// element instead of the root.
		for (Element unitConfig : unitConfigs) {
			String unitType = unitConfig.attributeValue("componentType");
			@SuppressWarnings("unchecked")
			List<Attribute> allUnitLayouts = unitConfig
					.selectNodes("@*[ends-with(name(), 'Layout')]");
			for (Attribute layout : allUnitLayouts) {
				String layoutName = layout.getValue();
				if (StringUtils.isBlank(layoutName)) {
					continue;
				}
				IElementLayout.Type layoutType = IElementLayout.Type.getType(layout);
				if (!checkLayoutExistance(layoutConfFile, layoutType, unitType, layoutName)) {
					continue;
				}
				checkLayoutParameters(layoutConfFile, unitConfig, unitType,
						layoutType, layoutName);
			}
		}
		sub.worked(2);

		// When the style model has no project for this name and nature, the whole resource phase
		// is skipped and its 2 work units are never reported.
		IStyleProject styleProject = StylesPlugin.getStyleModel()
				.getStyleProject(layoutConfFile.getProject().getName(),
						styleNatureId, null);
		if (styleProject != null) {
			ResourcesModel resourcesModel = new ResourcesModel(
					layoutConf.getRootElement(), styleProject);
			// reload returns the elements whose names clash. Gathering names into a set reports
			// each name once; three elements named "x" give one "Duplicate resource name x"
			// marker, while each unnamed element gets its own marker.
			Collection<Element> duplicatedNames = resourcesModel.reload();
			Set<String> namesAlreadyUsed = Sets.newHashSet();
			for (Element elem : duplicatedNames) {
				String name = elem.attributeValue("name");
				if (Strings.isNullOrEmpty(name)) {
					StyleMarker.addResourceProblem(layoutConfFile, "A resource has no name", null);
				} else {
					namesAlreadyUsed.add(name);
				}
			}
			for (String name : namesAlreadyUsed) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Duplicate resource name " + name, name);
			}
			// Always-required resources are checked with a null owning resource, so no scope
			// filter applies and the message says "always required by the style".
			checkRequiredResources(
					resourcesModel.getAlwaysRequiredResourcesSet(),
					resourcesModel.getAlwaysRequiredAttributeValue(), null,
					resourcesModel, layoutConfFile);
			INativePluginManager nativePluginManager = new StyleNativePluginManager(
					styleProject);
			// The map records each visited resource's status for the whole walk, so a resource
			// required by several others is validated and marked only once.
			Map<ResourceModel, Integer> checkedResources = Maps.newHashMap();
			for (ResourceModel resourceModel : resourcesModel.getLocalIncludedResources()) {
				// Only local resources start a walk; inherited resources are reached only as
				// requirements, and the walk never descends into them.
				Preconditions.checkState(!resourceModel.isInherited);
				checkReferencedResources(layoutConfFile,
						resourceModel, checkedResources, resourcesModel,
						new ArrayList<ResourceModel>(), nativePluginManager);
			}
			sub.worked(2);
		}
		// Check old resources usage
		List<Element> linkedResources = layoutConf.selectNodes("/Layout/LinkedResource[@path]");
		// Only presence matters: one or more LinkedResource elements with a path under the Layout
		// root give a single warning.
		if (!linkedResources.isEmpty()) {
			StyleMarker.addOldResourceWarning(layoutConfFile);
		}
	}

	/**
	 * A null or empty path gets the same warning as having no OutputFolder. Otherwise the path is
	 * resolved relative to the project, and the folder must exist and be accessible.
	 */
	private static void checkOutputFolder(IFile layoutConfFile, String path) {
		IProject project = layoutConfFile.getProject();
		if (Strings.isNullOrEmpty(path)) {
			StyleMarker.addProblem(layoutConfFile,
					IMarker.SEVERITY_WARNING,
					"No output folder specified: all folders will be copied to the output");
			return;
		}
		IFolder folder = project.getFolder(new Path(path));
		if (!folder.isAccessible()) {
			StyleMarker.addInaccessibleOutputFolderProblem(layoutConfFile, path);
		}
	}

	/**
	 * All checks run without stopping at the first error, so every marker for a resource appears
	 * in one build; the return value is 0 or SEVERITY_ERROR.
	 */
	private static int checkResourceAttributes(IFile layoutConfFile,
			ResourceModel resourceModel, ResourcesModel resourcesModel,
			INativePluginManager nativePluginManager) {
		int resStatus = 0;
		// The name may contain only ASCII letters, digits, '-', '_' and '.'; an empty name passes,
		// because the loop has no characters to reject.
		if (!isValidResourceIdenfier(resourceModel.name)) {
			StyleMarker.addResourceProblem(layoutConfFile,
					"Invalid resource name " + resourceModel.name,
					resourceModel.name);
			resStatus = IMarker.SEVERITY_ERROR;
		}

		// Only whether the status is OK is used; its message is not copied into the marker.
		IStatus status = ResourceVersionComparator
				.validate(resourceModel.getVersion());
		if (!status.isOK()) {
			StyleMarker.addResourceProblem(layoutConfFile,
					"Invalid version " + resourceModel.getVersion()
					+ " on resource "
					+resourceModel.name,
					resourceModel.name);
			resStatus = IMarker.SEVERITY_ERROR;
		}
		if (checkResourceContent(layoutConfFile, resourceModel, resourcesModel,
				nativePluginManager) != 0) {
			resStatus = IMarker.SEVERITY_ERROR;
		}
		if (checkResourcePath(layoutConfFile, resourceModel) != 0) {
			resStatus = IMarker.SEVERITY_ERROR;
		}
		if (checkResourceRuntimeContent(layoutConfFile, resourceModel, resourcesModel) != 0) {
			resStatus = IMarker.SEVERITY_ERROR;
		}
		return resStatus;
	}

	/**
	 * Validates one resource and then, depth first, each included requirement it has, and returns
	 * 0 or SEVERITY_ERROR. pathFromParent is the chain from the starting local resource down to
	 * the caller, and it is used to detect cycles.
	 */
	private static int checkReferencedResources(IFile layoutConfFile,
			ResourceModel resModel, Map<ResourceModel, Integer> checkedRes,
			ResourcesModel resourcesModel, Collection<ResourceModel> pathFromParent,
			INativePluginManager nativePluginManager) {
		Collection<RequiredResource> reqRes = resModel.getRequiredResourcesSet().getRequiredResources();
		Integer resStatus = 0;
		// A resource already in the map returns its recorded status without being checked or
		// marked again.
		if (checkedRes.get(resModel) != null) {
			return checkedRes.get(resModel);
		}
		if (checkResourceAttributes(layoutConfFile, resModel, resourcesModel,
				nativePluginManager) != 0) {
			resStatus = IMarker.SEVERITY_ERROR;
		}
		if (checkRequiredResources(resModel.getRequiredResourcesSet(),
				resModel.getRequiresAttributeValue(), resModel,
				resourcesModel, layoutConfFile) != 0) {
			resStatus = IMarker.SEVERITY_ERROR;
		}
		// The status is recorded before descending, so a later visit during this same walk returns
		// this provisional value instead of validating again; the final status is stored at the
		// end.
		checkedRes.put(resModel, resStatus);
		if (reqRes.isEmpty()) {
			return resStatus;
		}
		// Each requirement is walked with its own copy of the chain, so sibling branches never see
		// each other's entries.
		pathFromParent.add(resModel);
		for (RequiredResource res : reqRes) {
			ResourceModel reqResModel = resourcesModel.getIncludedResourceByName(res.name);
			// Requirements that are not included are skipped here, because checkRequiredResources
			// has already reported them as missing.
			if (reqResModel == null) {
				continue;
			}
			List<ResourceModel> path = Lists.newArrayList(pathFromParent);
			// Example: walking A, then B, then C, where C requires A, gives path [A, B, C] and
			// indexOf(A) = 0, so the message lists "A, B, C" and is attached to C. C returns an
			// error at once, leaving its remaining requirements unwalked.
			if (pathFromParent.contains(reqResModel)) {
				String resName = "";
				for (int i = path.indexOf(reqResModel); i < path.size(); i++) {
					resName = resName + (Strings.isNullOrEmpty(resName) ? "" : ", ")
							+ path.get(i).name;
				}
				StyleMarker.addResourceProblem(layoutConfFile,
						"Detected cycle of resource requirements: " + resName,
						resModel.name);
				return IMarker.SEVERITY_ERROR;
			}
			// An inherited requirement counts only as being present; its own requirements are not
			// walked.
			if (reqResModel.isInherited) {
				continue;
			}
			int resultStatus = checkReferencedResources(layoutConfFile,
					reqResModel, checkedRes, resourcesModel, path, nativePluginManager);
			// The error moves up the chain: each ancestor adds an "Errors found" marker naming the
			// failing child. In the cycle example, B reports C and A reports B.
			if (resultStatus == IMarker.SEVERITY_ERROR) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Errors found on resource " + res.name +
						" required by " + resModel.name, resModel.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		}
		checkedRes.put(resModel, resStatus);

		return resStatus;
	}

	/**
	 * Returns SEVERITY_ERROR and adds one marker when any requirement is unmet, and 0 otherwise.
	 * The missing-names set is first passed to availables.validate together with the raw requires
	 * text, and then the loop adds its own findings to it.
	 */
	private static int checkRequiredResources(RequiredResources availables,
			String required, ResourceModel resourceModel,
			ResourcesModel resourcesModel, IFile file) {
		Collection<String> missingRequiredResourceNames = Sets.newHashSet();
		int resStatus = 0;
		availables.validate(required, missingRequiredResourceNames);
		// A requirement of a resource must have the same scope as that resource, while
		// always-required resources (a null model) accept any scope.
		ResourceModelType.Scope scope = resourceModel != null ? resourceModel
				.getType().scope : null;
		for (RequiredResource res : availables.getRequiredResources()) {
			boolean isMissing = false;
			ResourceModel rm = resourcesModel
					.getIncludedResourceByName(res.name);
			// A requirement is missing when it is not included, has the wrong scope, or has a
			// version outside the requested range.
			if (rm == null) {
				isMissing = true;
			} else if (scope != null && rm.getType().scope != scope) {
				isMissing = true;
			} else if (!checkVersion(res, rm)) {
				isMissing = true;
			}
			if (isMissing) {
				missingRequiredResourceNames.add(res.name);
			}
		}
		if (missingRequiredResourceNames.isEmpty()) {
			return resStatus;
		}
		boolean plural = missingRequiredResourceNames.size() > 1;
		String names;
		if ("".equals("xx")) {
			if (plural) {
				List<String> list = Lists
						.newArrayList(missingRequiredResourceNames);
				Collections.sort(list);
				missingRequiredResourceNames = list;
				names = Joiner.on(' ').join(missingRequiredResourceNames);
			} else {
				names = missingRequiredResourceNames.iterator().next();
			}
		} else {
			names = Joiner.on(' ').join(missingRequiredResourceNames);
		}
		// Example: missing {a, b} required by r gives "Unable to find resources a b required by
		// r", with the names in set iteration order. The same joined text is stored in the
		// marker's requiredResourceNames attribute.
		try {
			String name = resourceModel != null ? resourceModel.name : null;
			IMarker marker = StyleMarker.addResourceProblem(file,
					"Unable to find resource" + (plural ? "s " : " ") + names
					+ (!Strings.isNullOrEmpty(name) ? " required by " + name
							: " always required by the style "),
							name);
			marker.setAttribute("requiredResourceNames", names);
			resStatus = IMarker.SEVERITY_ERROR;
		} catch (CoreException e) {
		}
		return resStatus;
	}

	/**
	 * Returns true when there is no requirement or no version constraint. Otherwise the available
	 * version must be non-empty, minVer is an inclusive lower bound and maxVer is an exclusive
	 * upper bound. With min 1.0 and max 2.0, version 1.0 passes (the compare gives 0, not above 0)
	 * and 2.0 fails (the compare gives 0, which is at most 0).
	 */
	static boolean checkVersion(@Nullable RequiredResource reqRes,
			@Nonnull ResourceModel availableResourceModel) {
		if (reqRes != null && reqRes.hasVers) {
			String availableVersion = availableResourceModel.getVersion();
            if (Strings.isNullOrEmpty(availableVersion)) {
                return false;
            }
            if (!Strings.isNullOrEmpty(reqRes.minVer)) {
				if (ResourceVersionComparator.INSTANCE.compare(
						reqRes.minVer, availableVersion) > 0) {
					return false;
				}
			}
			if (!Strings.isNullOrEmpty(reqRes.maxVer)) {
				if (ResourceVersionComparator.INSTANCE.compare(
						reqRes.maxVer, availableVersion) <= 0) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

    /**
	 * Checks that the given default page exists in the style project, unless it
	 * belongs to the default style project.
	 */
	private static void checkPageExistance(IFile layoutConfFile, IStylePage.Type pageType, String pageName) {
		IProject project = layoutConfFile.getProject();
		String defaultProjectName = StylesPlugin.getDefaultStyleProjectName(project);
		// A name prefixed with "<default project>/" lives in the default style project and is not
		// checked. Any other name is resolved as <name>.<suffix>.page from the project root.
		if (!pageName.startsWith(defaultProjectName + "/")) {
			IFile pageFile = project.getFile(pageName + "." + pageType.suffix
					+ ".page");
			if (!pageFile.exists()) {
				StyleMarker.addDefaultPageProblem(layoutConfFile, pageType,
						pageName);
			}
		}
	}

	/**
	 * Returns 0 or SEVERITY_ERROR. contentSet records which of path, url and baseContentReused are
	 * set. CSS and JavaScript need exactly one of them and no text content, JS declarations need
	 * text content and none of them, and native plugins need a resolvable local id; other types
	 * have no content rules here.
	 */
	private static int checkResourceContent(IFile layoutConfFile,
			ResourceModel resource, ResourcesModel resourcesModel,
			INativePluginManager nativePluginManager) {
		ResourceModelType type = resource.getType();
		int resStatus = 0;
		Set<String> contentSet = Sets.newHashSet();
		if (type == ResourceModelType.UNKNOWN) {
			StyleMarker.addResourceProblem(layoutConfFile,
					"Invalid type " + resource.getTypeAttributeValue()
					+ " on resource "
					+resource.name,
					resource.name);
			resStatus = IMarker.SEVERITY_ERROR;
		} else {
			String typeAttrValue = resource.getTypeAttributeValue();
			// A type that is recognized still fails when the raw attribute text is not exactly the
			// canonical type value.
			if (!typeAttrValue.equals(type.value)) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Unexpected type " + type.value + " on resource: " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		}
		if (!Strings.isNullOrEmpty(resource.getPath())) {
			contentSet.add("path");
		}
		if (!Strings.isNullOrEmpty(resource.getUrl())) {
			contentSet.add("url");
		}
		// Reusing base content requires an inherited resource of the same name to supply that
		// content.
		if (resource.isBaseContentReused()) {
			contentSet.add("baseContentReused");
			ResourceModel inheritedResourceModel = resourcesModel
					.getInheritedIncludedResourceByName(resource.name);
			if (inheritedResourceModel == null) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Missing base content on resource " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		}

		if ((type == ResourceModelType.CSS_STYLESHEET)
				|| (type == ResourceModelType.JAVA_SCRIPT)) {
			if (!Strings.isNullOrEmpty(resource.getTextContent())) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Unsupported content TextContent on resource " + resource.name
						+ " of type " + type.value,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
			if (contentSet.size()> 1) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"Multiple contents on resource " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			} else if (contentSet.isEmpty()) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"No content specified on resource " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		} else if (type == ResourceModelType.JS_DECLARATION) {
			if (!contentSet.isEmpty()) {
				boolean plural = contentSet.size() > 1;
				// Example: a JS declaration with both path and url gives "Unsupported contents
				// path,url", in set iteration order.
				String res = Joiner.on(',').join(contentSet);
				String msg = "Unsupported " + (plural ? "contents " : "content ") + res + 
						" on resource " + resource.name + 
						" of type " + type.value;
				StyleMarker.addResourceProblem(layoutConfFile,
						msg,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
			if (Strings.isNullOrEmpty(resource.getTextContent())) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"No TextContent specified on resource " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		} else if (type == ResourceModelType.NATIVE_PLUGIN) {
			String nativePluginLocalId = resource.getNativePluginLocalId();
			if (Strings.isNullOrEmpty(nativePluginLocalId)) {
				StyleMarker.addResourceProblem(layoutConfFile,
						"No native plugin specified on resource " + resource.name,
						resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			} else if (nativePluginManager.getPluginInstanceByLocalIdentifier(nativePluginLocalId) == null) {
				StyleMarker.addResourceProblem(layoutConfFile, "Missing native plugin " +
						nativePluginLocalId + " on resource "
						+ resource.name, resource.name);
				resStatus = IMarker.SEVERITY_ERROR;
			}
		}
		return resStatus;
	}

	/**
	 * Returns 0 or SEVERITY_ERROR. Base-reused content and an absent path are not file-checked.
	 * findMember resolves the path relative to the project, and a result that is the project
	 * itself or the workspace root does not count as a content file.
	 */
	private static int checkResourcePath(IFile layoutConfFile, ResourceModel resModel) {
		int resStatus = 0;
		if (resModel.isBaseContentReused()) {
			return resStatus;
		}
		String path = resModel.getPath();
		if (Strings.isNullOrEmpty(path)) {
			return resStatus;
		}
		IResource resourceFile = layoutConfFile.getProject().findMember(path);
		if (resourceFile == null || resourceFile instanceof IProject || resourceFile instanceof IWorkspaceRoot) {
			StyleMarker.addResourceProblem(layoutConfFile, 
					"Missing content file " + path +
					" on resource " + resModel.name, resModel.name);
			resStatus = IMarker.SEVERITY_ERROR;
		}
		return resStatus;
	}

	/**
	 * Runtime content is a Groovy script that is only verified, never run, and each reported
	 * problem becomes a script marker on Layout.xml. Markers whose fragment attribute maps back to
	 * a resource slot are tagged with that resource's name. Only ERROR or higher severity sets the
	 * returned status, so warnings leave it at 0; an exception is logged, and the status found so
	 * far is returned.
	 */
	private static int checkResourceRuntimeContent(IFile layoutConfFile, ResourceModel resModel,
			ResourcesModel resourcesModel) {
		int resStatus = 0;
		String scriptText = resModel.getRuntimeContent();
		if (Strings.isNullOrEmpty(scriptText)) {
			return resStatus;
		}
		try {
			List<GroovyProblem> problems = GroovyHelper.COMPILER
					.verifyScript(scriptText, null, null, null, null);
			ResourceModelSlot resourceModelSlot = ResourceModelSlot.ofRuntimeContent(resModel);
			for (GroovyProblem problem : problems) {
				IMarker marker = WRMarker.addScriptProblem(layoutConfFile,
						resourceModelSlot, problem);
				if (marker == null) {
					continue;
				}
				ResourceModelSlot resourceModelSlotTemp = ResourceModelSlot
						.fromFragmentKey(
								marker.getAttribute("fragment", ""),
								resourcesModel);
				if (resourceModelSlotTemp == null) {
					continue;
				}
				marker.setAttribute("resourceType", Boolean.TRUE);
				marker.setAttribute("resourceName", resourceModelSlotTemp.getResourceModel().name);
				marker.setAttribute("resourceRuntimeContentProblem", Boolean.TRUE);
				if (problem.getSeverity().ordinal() >= GroovyProblem.Severity.ERROR.ordinal()) {
					resStatus = IMarker.SEVERITY_ERROR;
				}
			}
		} catch (Exception e) {
			Logs.logError(e, "Error reading file to compile", UnitsPlugin.getDefault()
                    .getBundle());
		}
		return resStatus;
	}

	private static boolean isValidResourceIdenfier(String name) {
		// Stops at the first disallowed character, so "a b" fails at the space.
		for (int index = 0; index < name.length(); index++) {
			if (!isValidResourceIdentifierCharacter(name.charAt(index))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that the template of the given default layout exists in the style
	 * project, unless it belongs to the default style project.
	 *
	 * @return {@code false} if the layout template is missing
	 */
	private static boolean checkLayoutExistance(IFile layoutConfFile, IElementLayout.Type layoutType,
			String unitType, String layoutName)  {
		IProject project = layoutConfFile.getProject();
		String defaultProjectName = StylesPlugin.getDefaultStyleProjectName(project);
		if (!layoutName.startsWith(defaultProjectName + "/")) {
			IFile layoutFile;
			// With unitType "Button", a component layout "Big" resolves to
			// Components/Button/Big.<suffix>.template; every other layout resolves to
			// <name>.<suffix>.template at the project root.
			if (unitType != null && layoutType == IElementLayout.Type.COMPONENT) {
				layoutFile = project.getFile("Components/" + unitType + "/"
						+ layoutName + "." + layoutType.suffix
						+ '.' + "template");
			} else {
				layoutFile = project.getFile(layoutName + "."
						+ layoutType.suffix + ".template");
			}
			if (!layoutFile.exists()) {
				StyleMarker.addDefaultLayoutProblem(layoutConfFile, unitType, layoutType, layoutName);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that the layout parameter values set on the given element are among
	 * the values allowed by the layout.
	 */
	@SuppressWarnings("unchecked")
	private static void checkLayoutParameters(IFile layoutConfFile,
			Element layoutElement, String unitType,
			IElementLayout.Type layoutType, String layoutName) {
		IProject project = layoutConfFile.getProject();
		// Only LayoutParameter children whose type matches this layout's type are collected, as
		// name and value pairs in document order.
		List<Element> setParams = Elements.selectElements(layoutElement,
				"LayoutParameter[@type = '" + layoutType.type.getTypeValue() + "']");
		List<Pair<String, String>> setParamNamesValues = new ArrayList<Pair<String, String>>(
				setParams.size());
		for (Element storedParam : setParams) {
			setParamNamesValues.add(new Pair<String, String>(storedParam.valueOf("@name"),
					storedParam.valueOf("@value")));
		}

		// Takes the first style nature in the constant list that the project has; the checkState
		// fails when there is none.
		String styleNatureId = null;
		for (String n : IStylesConstants.STYLE_PROJECT_NATURES) {
			if (ProjectNatures.hasNature(project, n)) {
				styleNatureId = n;
				break;
			}
		}
		Preconditions.checkState(!Strings.isNullOrEmpty(styleNatureId));

		ElementLayoutInfo layoutInfo = new ElementLayoutInfo(layoutType, unitType,
				setParamNamesValues);

		// An unqualified name such as "Main" becomes "<project>/Main", and this qualified form
		// also appears in any marker added below.
		if (layoutName.indexOf('/') < 0) {
			layoutName = project.getName() + '/' + layoutName;
		}
		layoutInfo.setLayoutPath(layoutName, "", styleNatureId, null);

		for (LayoutParameterInfo param : layoutInfo.getLayoutParameters()) {
			String value = param.getValue();
			if (StringUtils.isBlank(value)) {
				continue;
			}
			// Blank values are skipped above, and a parameter with no enumerated values accepts
			// any value; otherwise the value must match one entry exactly.
			String[] validValues = param.getValuesArray();
			if (validValues.length > 0) {
				if (!ArrayUtils.contains(validValues, value)) {
					StyleMarker.addLayoutParameterValueProblem(layoutConfFile,
							unitType, layoutType, layoutName, param);
				}
			}
		}
	}

	/**
	 * Accepts only ASCII letters, ASCII digits and the three punctuation marks '-', '_' and '.';
	 * the matcher is rebuilt on each call.
	 */
	public static boolean isValidResourceIdentifierCharacter(char inputChar) {
		CharMatcher matcher = CharMatcher.inRange('a', 'z')
				.or(CharMatcher.inRange('A', 'Z')) //
				.or(CharMatcher.DIGIT) //
				.or(CharMatcher.anyOf("-_."));
		return matcher.apply(inputChar);
	}

	/**
	 * Fixed at construction and used by build to look up the style project in the style model.
	 */
	private final String styleNatureId;
}
