/*
 * Documents a web project. It lists the project's top-level resources in a fixed order under a
 * hidden-title key, then parses every site view, service view and module view of the web model.
 * Finally it runs the standard collection twice, first for the project and then for the web model,
 * so both contribute children. All steps share one visitedElements set. The project-specific
 * sections read the resulting children map.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sections.WebProjectDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.WebProjectHeaderSection;
import com.cyderex.ide.core.modeldoc.sections.WebProjectPropertySection;
import com.cyderex.ide.core.modeldoc.sections.WebProjectSummarySection;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WebProjectDocSheet extends StandardDocSheet {

	/**
	 * Holds the project's direct resources in insertion order. It uses the same label as the
	 * layout page key but is a separate instance.
	 */
	public static final SheetChildrenMapKey.HiddenTitleKey WEBPROJECT_CHILDREN_WITHOUT_TITLE_MAP_KEY = new SheetChildrenMapKey.HiddenTitleKey("@GenericChildren@"); //$NON-NLS-1$

	/**
	 * DOMAINMODEL_KEY and WEBMODEL_KEY are hidden-title keys. The tag keys below are built through
	 * createTagKey with the element tag names.
	 */
	public static final SheetChildrenMapKey.HiddenTitleKey DOMAINMODEL_KEY = new SheetChildrenMapKey.HiddenTitleKey("DomainModel"); //$NON-NLS-1$

	public static final SheetChildrenMapKey.HiddenTitleKey WEBMODEL_KEY = new SheetChildrenMapKey.HiddenTitleKey("WebModel"); //$NON-NLS-1$

	public static final SheetChildrenMapKey SITEVIEW_KEY = SheetChildrenMapKey.createTagKey("SiteView"); //$NON-NLS-1$

	public static final SheetChildrenMapKey SERVICEVIEW_KEY = SheetChildrenMapKey.createTagKey("ServiceView"); //$NON-NLS-1$

	public static final SheetChildrenMapKey MODULEVIEW_KEY = SheetChildrenMapKey.createTagKey("ModuleView"); //$NON-NLS-1$

	public static final SheetChildrenMapKey CONTEXTPARAMETER_KEY = SheetChildrenMapKey.createTagKey("ContextParameter"); //$NON-NLS-1$

	public static final SheetChildrenMapKey LINKED_RESOURCE_KEY = SheetChildrenMapKey.createTagKey("LinkedResource"); //$NON-NLS-1$

	public WebProjectDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}
	
	@Override
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
			Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		// Throws ClassCastException if the model is not an IWebProject.
		IWebProject webProject = (IWebProject) model;
		// Children are added in a fixed order: domain model, service data providers, BPM
		// resources, then running profiles. Each is added only when it is non-null, so a project
		// that has only running profiles yields a single-entry list.
		List<IMFElement> children = new ArrayList<>();
		IDomainModel dataModel = webProject.getDomainModel();
		if (dataModel != null) {
			children.add(dataModel);
		}
		IServiceDataProviders serviceDataProviders = webProject
				.getServiceDataProviders();
		if (serviceDataProviders != null) {
			children.add(serviceDataProviders);
		}
		IBPMResources bpmResources = webProject.getBPMResources();
		if (bpmResources != null) {
			children.add(bpmResources);
		}
		IRunningProfiles runningProfiles = webProject.getRunningProfiles();
		if (runningProfiles != null) {
			children.add(runningProfiles);
		}
		// we add elements in a custom sorted list to preserve the element order
		addCustomSortedList(children,
				WEBPROJECT_CHILDREN_WITHOUT_TITLE_MAP_KEY, elementMap,
				customSortedKeys);
		// Site views, service views and module views are parsed in that order. With no web model,
		// this step and the second standard pass below are both skipped.
		IWebModel webModel = webProject.getWebModel();
		if (webModel != null) {
			for (IMFElement elem : webModel.getSiteViewList()) {
				parseChildren(elem, elementMap, customSortedKeys,
						visitedElements, null);
			}
			for (IMFElement elem : webModel.getServiceViewList()) {
				parseChildren(elem, elementMap, customSortedKeys,
						visitedElements, null);
			}
			for (IMFElement elem : webModel.getModuleViewList()) {
				parseChildren(elem, elementMap, customSortedKeys,
						visitedElements, null);
			}
		}
		// Runs after the views are parsed, so the standard children of the project come after them
		// in the element map.
		super.fillElementMap(model, elementMap, customSortedKeys,
				visitedElements);
		// A second standard pass over the web model itself. It shares visitedElements with every
		// earlier step.
		if (webModel != null) {
			// fill webModel documentation
			super.fillElementMap(webModel, elementMap, customSortedKeys,
					visitedElements);
		}
	}
	
	@Override
	public final boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		return false;
	}

	@Override
	protected HeaderSection createHeaderSection(IMFElement model) {
		return new WebProjectHeaderSection(model, this, modelDocContext);
	}

	@Override
	protected final PropertySection createPropertySection(IMFElement model) {
		return new WebProjectPropertySection(model, this, modelDocContext);
	}

	@Override
	protected final SummarySection createSummarySection(IMFElement model) {
		return new WebProjectSummarySection(model, this, modelDocContext, getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(IMFElement model) {
		return new WebProjectDetailsSection(model, this, modelDocContext, getChildrenMap());
	}
}
