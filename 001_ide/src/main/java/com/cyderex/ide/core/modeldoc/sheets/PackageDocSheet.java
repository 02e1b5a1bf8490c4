/*
 * Documents a package as a standard sheet. It keeps the inherited child collection and uses the
 * generic WebML header, property, summary and details sections. The summary and details sections
 * receive the children map that the sheet builds.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PackageDocSheet extends StandardDocSheet {

	public PackageDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}

	@Override
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
			Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		// Only delegates, so child collection is the same as in the parent class.
		super.fillElementMap(model, elementMap, customSortedKeys, visitedElements);
	}
	
	@Override
	public boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		// Never asks for children to be shown only in the details section, whatever element is
		// passed.
		return false;
	}

	@Override
	protected HeaderSection createHeaderSection(IMFElement model) {
		// The two boolean flags are passed as false and true. Their meaning lies in
		// WebMLHeaderSection.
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
