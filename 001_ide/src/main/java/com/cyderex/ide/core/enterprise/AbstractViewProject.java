/*
 * Base for sub-projects whose content is the `Property` children of the web project element, plus
 * the elements that the view xPath names select under `WebModel`. Loading is limited to required
 * files: `Model.wr`, `Model/WebModel/Properties.wr`, every `.wr` file under `Model` holding a view
 * tag or subclass-recognised content, and the `Properties.wr` of each folder between such a file
 * and `Model`. `storeInfo` caches `Property` elements and the extracted interfaces of view
 * elements, keyed by enterprise project and tag or xPath. `doUpdateDocument` and `doUpdateModel`
 * transfer the cached `Property` entries back first, then call the subclass view hooks.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.ide.core.IPropertiesValidator;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.resources.MultiFileProjectLoader;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.search.ui.text.FileTextSearchScope;

abstract class AbstractViewProject extends AbstractXMLEPSubProject {
	
	/**
	 * Holds only `Property`. These children of the web project element are cached and transferred
	 * as they are, without extraction.
	 */
	private static final Set<String> WEB_PROJECT_CHILDREN_TAGS;
	static {
		Set<String> set = Sets.newHashSet();
		set.add("Property");
		WEB_PROJECT_CHILDREN_TAGS = Collections.unmodifiableSet(set);
	}
	protected final String[] viewQualifiedNames;
    private Set<IFile> requiredFiles = null;

	/**
	 * Duplicate, null or empty view names are rejected only when enterprise-project debugging is
	 * enabled.
	 */
	AbstractViewProject(IProject project, String natureId,
			String[] viewQualifiedNames) {
		super(project, natureId);
		this.viewQualifiedNames = viewQualifiedNames;
		Preconditions.checkNotNull(viewQualifiedNames);
		if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
			Set<String> set = Sets.newHashSet(viewQualifiedNames);
			Preconditions.checkArgument(set.size() == viewQualifiedNames.length);
			Preconditions.checkArgument(! set.contains(null) && ! set.contains(""));
		}
	}
	
	@Override
	protected final MultiFileProjectLoader.IValidation createFileAccepter(final IProject project) {
		// Resets the cache, so each new accepter recomputes the required files on its first
		// `acceptFile` call, for the project passed here.
		requiredFiles = null;
		return new MultiFileProjectLoader.IValidation() {
			public boolean acceptFile(IFile input) {
				Set<IFile> files = getRequiredFiles(project);
				if(files.contains(input)) {
				  return true;
				} else {
				   return false;
				}
			}
		};
	}
	
	private Set<IFile> getRequiredFiles(IProject project) {
		if(requiredFiles == null) {
			requiredFiles = computeRequiredFiles(project);
		}
		// Guards the result of `computeRequiredFiles`, so callers always get a non-null set.
		if(requiredFiles == null) {
			requiredFiles = Sets.newHashSet();
		}
		return requiredFiles;
	}

	private Set<IFile> computeRequiredFiles(IProject project) {
        Set<IFile> set = Sets.newHashSet();
		set.add(project.getFile("Model.wr"));
		IFolder modelFolder = project.getFolder("Model");
		IFile webModelPropertiesFile = modelFolder.getFile("WebModel/Properties.wr");
		set.add(webModelPropertiesFile);
		// Covers every `*.wr` file under `Model`, including derived resources; a null file list is
		// treated as empty.
		FileTextSearchScope searchScope = FileTextSearchScope.newSearchScope(new IResource[] {modelFolder}, new String[] {"*.wr"}, true);
		IFile[] files = searchScope.evaluateFilesInScope(null);
		if(files == null) files = new IFile[0];
		for(IFile file : files) {
			if(canContainsDocumentParts(file)) {
				if(containsDocumentParts(file)) {
					fillWithAllParentFiles(set, file, modelFolder);
				}
			}
		}
		return Collections.unmodifiableSet(set);
	}
	
	private boolean containsDocumentParts(IFile file) {
		try {
			CharSource inputSupplier = Workspaces.asCharSource(file);
			// Reading stops at the first matching line, because `processLine` returns false there.
			// If no line matches, `result` stays null and `Boolean.TRUE.equals` gives false.
			return Boolean.TRUE.equals(inputSupplier.readLines(new LineProcessor<Boolean>() {
				private Boolean result = null;
				public boolean processLine(String line) throws IOException {
					if(line != null) {
						if(doProcessLine(line)) {
							result = true;
							return false;
						}
					}
					return true;
				}
				
				private final boolean doProcessLine(String line) {
					for(String viewQualifiedName : viewQualifiedNames) {
	                    // With the view name `SiteView`, a line like `<SiteView id="sv1">`
	                    // matches. A bare `<SiteView>` does not, because the trailing space is
	                    // required, and is left to the subclass test.
	                    if(line.indexOf("<" + viewQualifiedName + " ") >= 0) return true;
					}
					return containsDocumentParts(line);
				}

				public Boolean getResult() {
					return result;
				}
			}));
		} catch(Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return false;
		}
	}

	boolean canContainsDocumentParts(IFile file) {
		return true;
	}
	
	abstract boolean containsDocumentParts(@Nonnull String line);
	
	/**
	 * Adds the file itself, then climbs its parent folders.
	 */
	private static void fillWithAllParentFiles(Set<IFile> set, IFile file, IFolder modelFolder) {
		set.add(file);
		fillWithAllParentFiles(set, file.getParent(), modelFolder);
	}
	
	private static void fillWithAllParentFiles(Set<IFile> set, IContainer parent, IFolder modelFolder) {
		// Stops at the `Model` folder or at the first container that is not a folder, such as the
		// project. For `Model/A/B/x.wr` it adds `x.wr`, `Model/A/B/Properties.wr` and
		// `Model/A/Properties.wr`, but not `Model/Properties.wr`.
		if(!(parent instanceof IFolder) || modelFolder.equals(parent)) return;
		IFolder folder = (IFolder) parent;
		IFile propertiesFile = folder.getFile("Properties.wr");
		set.add(propertiesFile);
		fillWithAllParentFiles(set, folder.getParent(), modelFolder);
	}
	
	@Override
	protected void storeInfo(Element webProjectElement, IProject ep) {
		Preconditions.checkNotNull(ep);
		// Only direct children whose tag is in `WEB_PROJECT_CHILDREN_TAGS` are cached, each under
		// `(ep, tag)`.
		for(Object obj : webProjectElement.elements()) {
			Element element = (Element) obj;
			String tag = element.getQualifiedName();
			if (WEB_PROJECT_CHILDREN_TAGS.contains(tag)) {
				store(element, new CacheKey(ep, tag));
			}
		}
		Element parent = getParentElement(webProjectElement);
		if(parent != null) {
			for (String xPath : viewQualifiedNames) {
				// Each node that a view xPath matches under `WebModel` is reduced by
				// `ModelInterfaceExtractor` and stored under `(ep, xPath)`. Nodes whose extraction
				// yields no document are skipped.
				for(Object obj : parent.selectNodes(xPath)) {
					Element element = (Element) obj;
					Document newDoc = ModelInterfaceExtractor.extract(element);
					Element newElement = newDoc != null ? newDoc.getRootElement() : null;
					if(newElement != null) {
						store(newElement, new CacheKey(ep, xPath));
					}
				}
			}
		}
	}
	
	public final void doUpdateDocument(Document document, 
			IProject project, IEnterpriseProject mainEPSubProject) {
		Preconditions.checkNotNull(mainEPSubProject);
		IProject ep = mainEPSubProject.getProject();
		// The id is looked up in the main enterprise project by this project's name, and must be
		// non-empty.
		String usedProjectId = mainEPSubProject.getUsedProjectId(getName());
		Preconditions.checkState(! Strings.isNullOrEmpty(usedProjectId), "Missing used project id for %s inside %s", getProject(), mainEPSubProject);

		Element targetRootElement = document.getRootElement();
		Element domainModelElement = (Element) targetRootElement.selectSingleNode("DomainModel");
		// A `DomainModel` element is created if the target root lacks one, before any children are
		// removed or transferred.
		if(domainModelElement == null) {
			domainModelElement = targetRootElement.addElement("DomainModel");
		}
		// `removeObsolatedChildren` runs on the root's children before the `Property` transfer;
		// the subclass handles `WebModel` in `doUpdateDocumentWithViews`.
		removeObsolatedChildren(targetRootElement.elements(), usedProjectId);

		for (String tag : WEB_PROJECT_CHILDREN_TAGS) {
			transferElements(targetRootElement, new CacheKey(ep, tag), usedProjectId);
		}
		doUpdateDocumentWithViews(targetRootElement, project, usedProjectId, ep);
	}
	
	protected abstract void doUpdateDocumentWithViews(Element targetRootElement,
			IProject project, String usedProjectId, IProject mainEnterpriseProject);

	@Override
	protected final Collection<IAffectedElementsFinder> computeAffectedElementsFinders() {
		List<IAffectedElementsFinder> findes = Lists.newArrayList();
		for (String viewQualifiedName : viewQualifiedNames) {
			// Each view name needs a finder registered in `AffectedElementsFinders`; an unknown
			// name throws here.
			findes.add(Preconditions.checkNotNull(AffectedElementsFinders.getByTag(viewQualifiedName)));
		}
		return findes;
	}
	
	/**
	 * Returns the first direct child named `WebModel`, or null if there is none.
	 */
	protected Element getParentElement(Element rootElement) {
		for(Object obj : rootElement.elements()) {
			Element element = (Element) obj;
			if("WebModel".equals(element.getQualifiedName())) {
				return element;
			}
		}
		return null;
	}
	
	protected MFElement getParentElement(IMFRootElement rootElement) {
		return (MFElement) rootElement.selectSingleElement("WebModel");
	}
	
	public final void doUpdateModel(IMFRootElement rootElement,
			MFOperationManager opMgr, MutableInt modelChangesCount, String usedProjectId, 
			IProject mainEnterpriseProject) {
		// `Property` changes are applied directly to the root element; view changes are left to
		// the subclass hook.
		MFElement parent = (MFElement) rootElement;
			
		for (String tag : WEB_PROJECT_CHILDREN_TAGS) {
			applyChildrenChanges(parent, new CacheKey(mainEnterpriseProject, tag), 
					opMgr, modelChangesCount, usedProjectId);
		}
		doUpdateModelWithViews(rootElement, opMgr, modelChangesCount, usedProjectId, mainEnterpriseProject);
	}
	
	protected abstract void doUpdateModelWithViews(IMFRootElement rootElement,
			MFOperationManager opMgr, MutableInt modelChangesCount, String usedProjectId, 
			IProject mainEnterpriseProject);
	
	/**
	 * On the properties tabs: the web model hides the General, Localization, Services and
	 * Statistics tabs, and the web project hides Localization, Services and Statistics. Any other
	 * tab is accepted unless `EnterpriseCore` reports that the model belongs to another project.
	 */
	protected static abstract class _PropertiesValidator implements IPropertiesValidator {
		public boolean acceptProperties(String tabId, IMFElement model) {
			if(model instanceof IWebModel) {
				if(MFCommonPropertyGroup.GENERAL.getId().equals(tabId) || 
						WebMLPropertyGroup.LOCALIZATION.getId().equals(tabId) ||
						WebMLPropertyGroup.SERVICES.getId().equals(tabId) ||
						WebMLPropertyGroup.STATISTICS.getId().equals(tabId) ) return false;
			}
			if(model instanceof IWebProject) {
				if(WebMLPropertyGroup.LOCALIZATION.getId().equals(tabId) || 
						WebMLPropertyGroup.SERVICES.getId().equals(tabId) ||
						WebMLPropertyGroup.STATISTICS.getId().equals(tabId)) return false;
			}
			return !EnterpriseCore.belongsToOtherProject(model);
		}
	}
}
