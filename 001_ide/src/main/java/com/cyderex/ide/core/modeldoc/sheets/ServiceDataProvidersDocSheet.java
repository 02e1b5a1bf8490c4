/*
 * Documents the service data providers element. Before the standard collection runs, it adds every
 * database of the owning project's domain model. After that it delegates, so the databases go into
 * the element map first. The same visitedElements set passes through both steps. The sections are
 * the generic WebML ones.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sections.WebMLDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.WebMLHeaderSection;
import com.cyderex.ide.core.modeldoc.sections.WebMLPropertySection;
import com.cyderex.ide.core.modeldoc.sections.WebMLSummarySection;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IServiceDataProviders;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceDataProvidersDocSheet extends StandardDocSheet {

	public ServiceDataProvidersDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}

	@Override
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
			Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		// Throws ClassCastException if the model is not an IServiceDataProviders.
		IServiceDataProviders serviceDataProviders = (IServiceDataProviders) model;
		// getWebProject() is dereferenced directly, so a provider detached from a project would
		// fail here.
		IDomainModel dataModel = serviceDataProviders.getWebProject()
				.getDomainModel();
		// With no domain model, no databases are added and only the standard children are
		// collected.
		if (dataModel != null) {
			// Databases are parsed before super.fillElementMap. Anything visited here is already
			// in visitedElements when the standard pass runs.
			for (IMFElement elem : dataModel.getDatabaseList()) {
				parseChildren(elem, elementMap, customSortedKeys,
						visitedElements, null);
			}
		}
		super.fillElementMap(model, elementMap, customSortedKeys, visitedElements);
	}
	
	@Override
	public final boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		return false;
	}

	@Override
	protected HeaderSection createHeaderSection(IMFElement model) {
		// Uses the same false and true header flags as the package sheet.
		return new WebMLHeaderSection(model, this, modelDocContext, false, true);
	}

	@Override
	protected PropertySection createPropertySection(IMFElement model) {
		return new WebMLPropertySection(model, this, modelDocContext);
	}

	@Override
	protected final SummarySection createSummarySection(IMFElement model) {
		return new WebMLSummarySection(model, this, modelDocContext, getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(IMFElement model) {
		return new WebMLDetailsSection(model, this, modelDocContext, getChildrenMap());
	}

}
