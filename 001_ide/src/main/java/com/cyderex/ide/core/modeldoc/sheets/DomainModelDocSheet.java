/*
 * Documents a domain model. It uses the inherited element walk unchanged and passes the resulting
 * children map to both its summary and details sections. Elements that are Associations, or lie
 * inside one, have their children gathered under their own sub-elements key. The header is built
 * with false as its first flag, where the base sheet passes true.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sections.DomainModelDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.DomainModelSummarySection;
import com.cyderex.ide.core.modeldoc.sections.WebMLHeaderSection;
import com.cyderex.ide.core.modeldoc.sections.WebMLPropertySection;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DomainModelDocSheet extends StandardDocSheet {
	
	public DomainModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext);
	}
	
	@Override
	protected void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap, Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {
		super.fillElementMap(model, elementMap, customSortedKeys, visitedElements);
	}
	
	@Override
	public boolean showChildrenOnlyInDetailsSection(IMFElement element) {
		if (element.selectSingleElement("ancestor-or-self::*[self::Association]") != null) {
			return true;
		}
		return false;
	}	
	
	@Override
	protected HeaderSection createHeaderSection(IMFElement model) {
		return new WebMLHeaderSection(model, this, modelDocContext, false, true);
	}
	
	protected PropertySection createPropertySection(IMFElement model) {
		return new WebMLPropertySection(model, this, modelDocContext);
	}
	
	protected final SummarySection createSummarySection(IMFElement model) {
		return new DomainModelSummarySection(model, this, modelDocContext, getChildrenMap());
	}
	
	protected DetailsSection createDetailsSection(IMFElement model) {
		return new DomainModelDetailsSection(model, this, modelDocContext, getChildrenMap());
	}
	
}
