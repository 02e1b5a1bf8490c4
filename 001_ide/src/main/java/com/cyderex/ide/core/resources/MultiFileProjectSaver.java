/*
 * Writes a model's dom4j tree into the workspace as nested folders and .wr files, and lists which
 * files make up a model. saveAsMultiFileProject starts a recursive folder writer at the root
 * element. For each element, that writer creates or prunes a folder, passes the element to the
 * file writer, then recurses into children whose tags appear in the folder tag list. The file
 * writer serializes through WebMLContentsHelper, which filters elements and attributes by project
 * nature, may rewrite project ids through an IProjectIdsReplacer, and writes only when the
 * normalized text differs. One save shares a file-to-element map, a changed-file set and a set of
 * already refreshed containers across all recursive calls.
 */
package com.cyderex.ide.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.ContentsHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.ide.core.BusinessProject;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseProjectRetriever;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.core.web.WebProject;
import com.cyderex.model.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.search.ui.text.FileTextSearchScope;

public class MultiFileProjectSaver {

	/**
	 * Qualified tag of the root type of the "webml" model factory; an element with this tag maps
	 * to the Model folder and to the project-level Model.wr file.
	 */
	public static final String ROOT_QUALIFIED_NAME = MFRegistry.getModelFactory("webml")
			.getRootTypeClassQualifiedName();

	public static final String ELEMENT_FILE_EXTENSION = "wr";

	public static final String MODEL_FILE_NAME = "Model.wr";

	public static final String MODEL_FOLDER_NAME = "Model";

	public static final String ELEMENT_FILE_NAME = "Properties.wr";

	/**
	 * Converts project ids inside serialized content; the file writer calls replaceLocicToPhysical
	 * only when the replacer is non-null and isEmpty returns false.
	 */
	public static interface IProjectIdsReplacer {

		String getUsedProjectId();

		String getPhysicalProjectId();

		String replacePhysicalToLocic(@Nonnull String content, @Nullable IFile file);

		String replaceLocicToPhysical(@Nonnull String content, @Nullable IFile file);

		boolean isEmpty();
	}

	/**
	 * Returns only the files whose content was created or overwritten. A null folder tag list is
	 * treated as empty, so no child gets its own folder and the root's subtree goes to Model.wr.
	 */
	public static final Set<IFile> saveAsMultiFileProject(IMFRootElement inputModel, IProject project,
			List<String> folderQualifiedNames, Set<String> leafRootQualifiedNames, boolean registering)
			throws IOException, CoreException {

		Element domElement = null;
		Set<IFile> changedResources = new HashSet<IFile>();
		try {

			if (folderQualifiedNames == null) {
				folderQualifiedNames = new ArrayList<String>();
			}

			long t = System.currentTimeMillis();
			// Built from the same folder tag list and made unmodifiable, because this one map is
			// handed down to every recursive call and every content helper.
			Map<String, IMFClipboardHandler> clipboardHandlersMap = Collections.unmodifiableMap(
					ContentsHelper.createClipboardHandlersMap(inputModel, folderQualifiedNames));
			MFModelResourcesInfo.ResourcesInfo resourcesInfo = new MFModelResourcesInfo.ResourcesInfo(inputModel);
			// The cast requires the root to be an MFElement; domElement is declared outside the
			// try so the finally block can reach it.
			domElement = ((MFElement) inputModel).getDOMElement();
			Map<IFile, Element> dom4jElementsByFiles = new HashMap<IFile, Element>();
			Set<IResource> refreshed = new HashSet<IResource>();
			// Recursion starts with the project as parent container, with empty shared
			// collections, and with the replacer chosen from the project and the root element.
			writeToFile(domElement, project, ROOT_QUALIFIED_NAME, folderQualifiedNames,
					ResourceHelper.RESERVED_TEAM_FOLDER_NAMES, false, dom4jElementsByFiles,
					changedResources, leafRootQualifiedNames, clipboardHandlersMap, refreshed,
					getProjectIdsReplacer(project, inputModel));
			// Every file the file writer visited is registered here, unchanged ones included,
			// because that writer records each file in the map before it compares contents.
			for (Map.Entry<IFile, Element> entry : dom4jElementsByFiles.entrySet()) {
				Element dom4jElement = entry.getValue();
				IMFElement mainElement = (IMFElement) dom4jElement.getData();
				resourcesInfo.register(entry.getKey(), mainElement);
			}
			if (registering) {
				MFPlugin.getDefault().registerResourcesInfo(resourcesInfo);
			}
			project.refreshLocal(IResource.DEPTH_ONE, null);
			if ("".equals("2")) {
				System.err.println("Save as multi file: DeltaT=" + (System.currentTimeMillis() - t) + "    "
						+ "tagListForFolder=" + folderQualifiedNames);
			}
			return changedResources;
		} finally {
			// Runs even when writing throws, putting the namespace declaration back on top of the
			// root DOM for the model id; it is skipped only if the exception came before
			// domElement was assigned.
			if (domElement != null) {
				MFPlugin.setNamespaceToTop(domElement, inputModel.getModelId());
			}
		}
	}

	/**
	 * Decides per element whether it becomes a single leaf file or a folder holding its own file.
	 * An existing folder is pruned of stale entries first, then the element's file is written,
	 * then folder-tag children recurse.
	 */
	private static final void writeToFile(Element dom4jElement, IContainer parent, //
			String rootQualifiedName, List<String> folderQualifiedNames,
			Set<String> folderToSkip, boolean debug,
			Map<IFile, Element> dom4jElementsByFiles, Set<IFile> changedResources,
			Set<String> leafRootQualifiedNames, Map<String, IMFClipboardHandler> clipboardHandlersMap,
			Set<IResource> refreshed, IProjectIdsReplacer epProjectIds) throws CoreException, IOException {

		// An element with a non-empty ownerProjectId is skipped together with its whole subtree:
		// nothing is written, created or deleted for it.
		String ownerProjectId = dom4jElement.attributeValue("ownerProjectId");
		if (!Strings.isNullOrEmpty(ownerProjectId)) {
			return;
		}
		// The shared set keeps each container to one refresh per save, even when many siblings
		// share the same parent.
		if (!refreshed.contains(parent)) {
			parent.refreshLocal(IResource.DEPTH_ONE, null);
			refreshed.add(parent);
		}
		String tagName = dom4jElement.getQualifiedName();
		String elementId = dom4jElement.attributeValue("id", "");
		boolean isRootElement = rootQualifiedName != null && rootQualifiedName.equals(tagName);
		boolean isLeafRootElement = leafRootQualifiedNames != null && leafRootQualifiedNames.contains(tagName);
		// A leaf root becomes one file named from MFElementHelper.getFinalId of its id plus ".wr"
		// in the parent folder. No folder is made and its children are not visited separately.
		if (isLeafRootElement) {
			String fileName = MFElementHelper.getFinalId(elementId);
			IFile file = parent.getFile(new Path(fileName + "." + ELEMENT_FILE_EXTENSION));
			writeToFile(dom4jElement, file, folderQualifiedNames,
					debug, dom4jElementsByFiles, changedResources, clipboardHandlersMap, epProjectIds);
			return;
		}

		// Root uses "Model", an element without id uses its tag name, otherwise the text after the
		// last '#' is used: "area1#page3" gives "page3". Because the test is > 0, "#x" stays "#x".
		String newFolderName = elementId;
		if (isRootElement) {
			newFolderName = MODEL_FOLDER_NAME;
		} else if (newFolderName.equals("")) {
			newFolderName = tagName;
		} else {
			int lastIdSepChar = newFolderName.lastIndexOf('#');
			if (lastIdSepChar > 0) {
				newFolderName = newFolderName.substring(lastIdSepChar + 1);
			}
		}
		IFolder currentFolder = parent.getFolder(new Path(newFolderName));
		boolean alreadyExists = currentFolder.exists();
		if (alreadyExists) {
			// Names to keep: the folder tags, since children without id get tag-named folders,
			// plus the final id segment of each child that has an id and no ownerProjectId; when
			// the separator is absent the whole id is kept.
			Set<String> availableNames = new HashSet<String>(folderQualifiedNames);
			for (Object child : dom4jElement.selectNodes("*[string(@id) != '']")) {
				if (child instanceof Element) {
					Element childElement = (Element) child;
					if (!Strings.isNullOrEmpty(childElement.attributeValue("ownerProjectId"))) {
						continue;
					}
					String childId = childElement.attributeValue("id", "");
					childId = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(childId,
							Constants.ID_SEPARATOR_PATH), childId);
					availableNames.add(childId);
				}
			}
			for (IResource resource : currentFolder.members()) {
				// clean up folder
				if (resource instanceof IFolder) {
					IFolder folderToRemove = (IFolder) resource;
					String folderName = resource.getName();
					// Team folders and folders named by a kept name survive; any other subfolder
					// is deleted with force.
					if (folderToSkip.contains(folderName) || availableNames.contains(folderName)) {
						continue;
					}
					if (debug) {
						System.out.print("delete folder " + folderToRemove);
					}
					folderToRemove.delete(true, null);
					if (debug) {
						System.out.println("   OK");
					}
				}
				// clean up file
				else if (resource instanceof IFile) {
					IFile fileToRemove = (IFile) resource;
					String name = fileToRemove.getName();
					// Properties.wr and non-.wr files are always kept; another .wr file, e.g.
					// "page3.wr", is deleted unless "page3" is a kept name.
					if (ELEMENT_FILE_NAME.equals(name) || !name.endsWith("." + ELEMENT_FILE_EXTENSION)) {
						continue;
					}
					name = StringUtils.substringBeforeLast(name, ".");
					if (availableNames.contains(name)) {
						continue;
					}
					if (debug) {
						System.out.print("delete file " + fileToRemove);
					}
					fileToRemove.delete(true, null);
					if (debug) {
						System.out.println("   OK");
					}
				}
			}
			// Refreshes after the deletions so the workspace matches the disk before new content
			// is written.
			currentFolder.refreshLocal(IResource.DEPTH_ONE, null);
		} else {
			if (debug) {
				System.out.print("create folder " + currentFolder);
			}
			currentFolder.create(true, true, null);
			if (debug) {
				System.out.println("   OK");
			}
		}
		// Fails with IllegalStateException if the folder still does not exist after the create or
		// prune branch.
		Preconditions.checkState(currentFolder.exists());
		IFile file;
		// The root's file sits at project level next to the Model folder, not inside it; every
		// other element uses Properties.wr inside its own folder.
		if (isRootElement) {
			IProject project = currentFolder.getProject();
			file = project.getFile(MODEL_FILE_NAME);
		} else {
			file = currentFolder.getFile(new Path(ELEMENT_FILE_NAME));
		}
		// The element's own file is written and recorded before any child is visited, so a parent
		// file always precedes its children in this order of work.
		writeToFile(dom4jElement, file, folderQualifiedNames,
				debug, dom4jElementsByFiles, changedResources, clipboardHandlersMap, epProjectIds);
		// Children are visited tag by tag in list order; selectNodes with a plain tag name matches
		// direct child elements only, and deeper levels come from the recursion.
		for (String tag : folderQualifiedNames) {
			for (Object child : dom4jElement.selectNodes(tag)) {
				if (child instanceof Element) {
					writeToFile((Element) child, currentFolder, rootQualifiedName,
							folderQualifiedNames, folderToSkip, debug, dom4jElementsByFiles, changedResources,
							leafRootQualifiedNames, clipboardHandlersMap, refreshed, epProjectIds);
				}
			}
		}

		// A folder created during this save that ended up with no members is removed again. A
		// folder that existed before is kept even when empty.
		if (!alreadyExists) {
			IResource[] members = currentFolder.members();
			if ((members == null) || (members.length <= 0)) {
				// cleanup folder
				if (debug) {
					System.out.print("delete folder " + currentFolder);
				}
				currentFolder.delete(true, null);
				if (debug) {
					System.out.println("   OK");
				}
			}
		}
	}

	/**
	 * Content helper that adds project-nature-dependent filters deciding which elements and
	 * attributes reach the serialized XML.
	 */
	private final static class WebMLContentsHelper extends ContentsHelper {

		private final IProject project;

		public WebMLContentsHelper(IMFRootElement inputModel, Collection<String> tags,
				Map<String, IMFClipboardHandler> clipboardHandlersMap, IProject project) {
			// Takes its DOM element and model id from the root element; the other constructor
			// serves single elements written under the "webml" id.
			this(((MFElement) inputModel).getDOMElement(), tags, clipboardHandlersMap, inputModel.getModelId(), project);
		}

		public WebMLContentsHelper(Element dom4jElement, Collection<String> tags,
				Map<String, IMFClipboardHandler> clipboardHandlersMap, String modelId, IProject project) {
			super(dom4jElement, tags, clipboardHandlersMap, modelId);
			this.project = project;
		}

		/**
		 * Elements in this namespace are never written.
		 */
		private final static String TEMP_NS_URI = "http://www.cyderex.com/2006/WebML/Temp";

		@Override
		public boolean accept(Element elem) {
			if (elem != null && TEMP_NS_URI.equals(elem.getNamespaceURI())) {
				return false;
			}
			String ownerProjectId = elem.attributeValue("ownerProjectId");
			if (!Strings.isNullOrEmpty(ownerProjectId)) {
				return false;
			}
			String tag = elem.getQualifiedName();
			if (EnterpriseCore.isEnabled()) {
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
					if ("DomainModel".equals(tag)) {
						return false;
					}
				} else {
					if ("SubProject".equals(tag)) {
						return false;
					}
				}
			}
			if ("layout:CustomLocation".equals(tag) && GridType.isUselessCustomLocation(elem)) {
				return false;
			}
			return super.accept(elem);
		}

		/**
		 * Null attributes are logged and kept; empty values are dropped, as are rowspan or colspan
		 * equal to "1" on layout:Cell. The first matching nature then decides, in the order shown,
		 * so a project with several natures is judged by the earliest one.
		 */
		public boolean accept(Attribute attribute) {
			if (attribute == null) {
				Logs.logError("Invalid null attribute", WRCorePlugin.getDefault().getBundle());
				return true;
			}
			String value = attribute.getValue();
			if (Strings.isNullOrEmpty(value)) {
				return false;
			}
			Element parent = attribute.getParent();
			if (parent != null && "layout:Cell".equals(parent.getQualifiedName())) {

				String name = attribute.getQualifiedName();
				if ("rowspan".equals(name) || "colspan".equals(name)) {
					if ("1".equals(value)) {
						return false;
					}
				}
			}
			if (project != null) {
				// Projects with this nature keep every attribute that passed the general checks
				// above.
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
					return true;
				}
				if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
					if (!BusinessProject.acceptAttribute(attribute, project)) {
						return false;
					}
					return true;
				}
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
					if (!DataServiceProject.acceptAttribute(attribute, project)) {
						return false;
					}
					return true;
				}
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
					if (!WebProject.acceptAttribute(attribute, project)) {
						return false;
					}
					return true;
				}
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
					if (!MobileProject.acceptAttribute(attribute, project)) {
						return false;
					}
					return true;
				}
				// Reached only when none of the natures above matched; without enterprise support
				// the attribute is kept.
				if (EnterpriseCore.isEnabled()) {
					if (!EnterpriseCore.acceptWritingAttribute(attribute, project)) {
						return false;
					}
				}

			}
			return true;
		}

	}

	/**
	 * Serializes one element into one file, records the pair for registration, and writes only
	 * when the new text differs from the file's current text.
	 */
	private static final void writeToFile(Element dom4jElement, IFile file,
			List<String> folderQualifiedNames, boolean debug,
			Map<IFile, Element> dom4jElementsByFiles, Set<IFile> changedResources,
			Map<String, IMFClipboardHandler> clipboardHandlersMap, IProjectIdsReplacer epProjectIds)
			throws IOException, CoreException {

		// Recorded before the comparison, so unchanged files are still registered by the caller.
		dom4jElementsByFiles.put(file, dom4jElement);

		String oldContent = "";
		if (file.exists()) {
			InputStream inStream = null;
			try {
				inStream = file.getContents();
				// Normalizing line separators means a difference only in line endings never counts
				// as a change.
				oldContent = MFElementHelper.normalizeLineSeparator(IOUtils.toString(inStream));
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}

		// check if content changes and save new content
		String newContent = new WebMLContentsHelper(dom4jElement, folderQualifiedNames, clipboardHandlersMap,
				"webml", file.getProject()).toXMLString();

		// Ids are replaced before the comparison, so the compared text is the text that would be
		// stored.
		if (epProjectIds != null && !epProjectIds.isEmpty()) {
			newContent = epProjectIds.replaceLocicToPhysical(newContent, file);
		}

		String newNormalizedContent = MFElementHelper.normalizeLineSeparator(newContent);
		if (!oldContent.equals(newNormalizedContent)) {
			changedResources.add(file);
			// The bytes come from the unnormalized content; only the comparison uses the
			// normalized form. setContents is forced and keeps local history.
			InputStream inputStream = new ByteArrayInputStream(MFPlugin.getContents(newContent));
			if (file.exists()) {
				if (debug) {
					System.out.print("override content " + file.getName());
				}
				file.setContents(inputStream, true, true, null);
				if (debug) {
					System.out.println("   OK");
				}
			} else {
				if (debug) {
					System.out.print("create content " + file.getName());
				}
				file.create(inputStream, true, null);
				if (debug) {
					System.out.println("   OK");
				}
			}
		}
	}

	/**
	 * Serializes the whole model into one byte array. The content helper gets an empty tag list,
	 * and the folder tags are used only for the clipboard handlers. No project id replacement is
	 * applied.
	 */
	public static final byte[] getContents(IMFRootElement inputModel, List<String> folderQualifiedNames,
			IProject project) throws IOException {
		Map<String, IMFClipboardHandler> clipboardHandlersMap = Collections.unmodifiableMap(
				ContentsHelper.createClipboardHandlersMap(inputModel, folderQualifiedNames));
		String content = new WebMLContentsHelper(inputModel, Collections.<String> emptyList(), clipboardHandlersMap, project)
				.toXMLString();
		return MFPlugin.getContents(content);
	}

	/**
	 * Always includes Model.wr, even when it does not exist. In multi-file mode it adds every *.wr
	 * found recursively under the Model folder, including Properties.wr files.
	 */
	public static final Set<IFile> getModelFiles(IProject webProject, boolean isMultiFile) {
		IFile modelFile = webProject.getFile(MODEL_FILE_NAME);
		Set<IFile> result = Sets.newHashSet();
		result.add(modelFile);
		if (isMultiFile) {
			IFolder modelFolder = webProject.getFolder(MODEL_FOLDER_NAME);
			FileTextSearchScope searchScope = FileTextSearchScope.newSearchScope(
					new IResource[] { modelFolder }, new String[] {
							"*." + MultiFileProjectSaver.ELEMENT_FILE_EXTENSION }, true);
			IFile files[] = searchScope.evaluateFilesInScope(null);
			if ((files != null) && (files.length > 0)) {

				for (IFile file : files) {
					result.add(file);
				}
			}
		}
		if (MFDebugHelper.ENABLED && "".equals("xxx")) {
			MFDebugHelper.printOutPending();
			Set<IFile> scannedFiles = getModelFiles(webProject);
			if (!result.equals(scannedFiles)) {
				throw new RuntimeException("Wrong files:\n"
						+ Collections3.getSorted(result) + "\nvs\n"
						+ Collections3.getSorted(scannedFiles));
			}
		}
		return result;
	}

	/**
	 * Disk-scanning variant: Model.wr is added only if it exists, then the Model folder tree is
	 * walked without entering team folders.
	 */
	private static final Set<IFile> getModelFiles(IProject webProject) {
		Set<IFile> files = new HashSet<IFile>();
		IFile modelFile = webProject.getFile(MODEL_FILE_NAME);
		if (modelFile != null && modelFile.exists()) {
			files.add(modelFile);
		}
		IFolder folder = webProject.getFolder(MultiFileProjectSaver.MODEL_FOLDER_NAME);
		getModelFiles(folder, files);
		return files;
	}

	/**
	 * Adds the folder's own element files, then recurses into non-team subfolders. A CoreException
	 * from members is logged and stops only this folder's descent, keeping files already
	 * collected.
	 */
	private static void getModelFiles(IFolder folder, Set<IFile> files) {
		if (folder == null || !folder.exists()) {
			return;
		}
		files.addAll(findElementFiles(folder));
		try {
			for (IResource resource : folder.members()) {
				if (resource instanceof IFolder) {
					IFolder subFolder = (IFolder) resource;
					String folderName = resource.getName();
					// skip team folders
					if (ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(folderName)) {
						continue;
					}
					getModelFiles(subFolder, files);
				}
			}
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
		}
	}

	/**
	 * Judged by name alone: "Properties.wr" or "page3.wr" is an element file, while "Model.wr" is
	 * not, in whatever folder it sits.
	 */
	public static boolean isElementFile(IFile file) {
		if (file == null) {
			return false;
		}
		String fileName = file.getName();
		if (MODEL_FILE_NAME.equals(fileName)) {
			return false;
		}
		return fileName.endsWith("." + ELEMENT_FILE_EXTENSION);
	}

	/**
	 * Looks only at direct children. A null folder gives an empty set, and any Throwable is logged
	 * and the set gathered so far is returned.
	 */
	public static Set<IFile> findElementFiles(IFolder folder) {
		Set<IFile> set = new HashSet<IFile>();
		try {
			IResource members[] = (folder != null) ? folder.members() : null;
			if (members != null) {
				for (IResource child : members) {
					if (child instanceof IFile) {
						if (isElementFile((IFile) child)) {
							set.add((IFile) child);
						}
					}
				}
			}
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), MFPlugin.getDefault().getBundle());
		}
		return set;
	}

	/**
	 * Returns null unless the project passes the generic enterprise check and enterprise support
	 * is on. The enterprise project name is the project's own name for enterprise-nature projects
	 * and otherwise comes from the root's currentEnterpriseProjectName attribute.
	 */
	public static IProjectIdsReplacer getProjectIdsReplacer(IProject project, IMFRootElement rootElement) {
		if (!CydeRexNatures.isGenericEnterpriseComponingProject(project)) {
			return null;
		}
		if (!EnterpriseCore.isEnabled()) {
			return null;
		}
		String currentEntepriseProjectName;
		IEnterpriseProject enterpriseProject = null;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
			currentEntepriseProjectName = project.getName();
		} else {
			currentEntepriseProjectName = rootElement.valueOf("@currentEnterpriseProjectName");
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
				// For this nature a missing enterprise name means no replacement. For other
				// non-enterprise natures an empty name leaves enterpriseProject null, and the
				// check below throws NullPointerException with both names.
				if (Strings.isNullOrEmpty(currentEntepriseProjectName)) {
					return null;
				}
			}
		}

		if (!Strings.isNullOrEmpty(currentEntepriseProjectName)) {
			enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(
					Workspaces.getRoot().getProject(currentEntepriseProjectName));
		}
		Preconditions.checkNotNull(enterpriseProject, "Missing Enterprise Project %s for %s",
				currentEntepriseProjectName, project);
		return enterpriseProject.getProjectIdsReplacer(project);
	}

	/**
	 * Returns null for the listed natures, checked in order, and when enterprise support is off.
	 * Projects lacking the enterprise, data model, web model and module natures are logged as
	 * unexpected and get null. Otherwise the enterprise project comes from the retriever, and any
	 * failure there is rethrown as RuntimeException.
	 */
	public static final IProjectIdsReplacer getProjectIdsReplacer(IProject project) {
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return null;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
			return null;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return null;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
			return null;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
			return null;
		}
		if (!EnterpriseCore.isEnabled()) {
			return null;
		}
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")
					&& !ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")
					&& !ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
				Logs.logWarning("Unexpected project " + project, WRCorePlugin.getDefault().getBundle());
				return null;
			}
		}

		IEnterpriseProject enterpriseProject;
		try {
			enterpriseProject = EnterpriseProjectRetriever.get(project);
		} catch (Throwable t) {
			throw new RuntimeException(t.getLocalizedMessage(), t);
		}
		// A null result from the retriever throws NullPointerException naming the project instead
		// of returning null.
		Preconditions.checkNotNull(enterpriseProject, "Cannot retrieve main enterprise project for %s", project);
		return enterpriseProject.getProjectIdsReplacer(project);
	}
}
