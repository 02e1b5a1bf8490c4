/*
 * Builds the documentation sheet for a data model. The base sheet fills the children map, and this
 * class supplies the header, property, summary and details sections. The summary and details
 * sections are both built over that shared map. Elements that are a Relationship, or that sit
 * inside one, are marked for display only in the details section.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sections.DataModelDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.DataModelSummarySection;
import com.cyderex.ide.core.modeldoc.sections.WebMLHeaderSection;
import com.cyderex.ide.core.modeldoc.sections.WebMLPropertySection;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataModelDocSheet extends StandardDocSheet {
    /**
     * Creates the model doc sheet.
     */
    public DataModelDocSheet(IMFElement model, String id,
                             IModelDocContext modelDocContext) {
        super(model, id, modelDocContext);
    }

    /**
     * Adds no entries of its own and defers wholly to the base traversal, passing the same map,
     * sorted-key set and visited set through unchanged.
     */
    protected void fillElementMap(IMFElement model,
                                  Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
                                  Set<SheetChildrenMapKey> customSortedKeys,
                                  Set<IMFElement> visitedElements) {
        // filling up elements map
        super.fillElementMap(model, elementMap, customSortedKeys,
                visitedElements);
    }

    public boolean showChildrenOnlyInDetailsSection(IMFElement element) {
        // The XPath matches the element itself or any ancestor that is a Relationship, so a child
        // nested under a Relationship also yields true; every other element yields false.
        if(element.selectSingleElement("ancestor-or-self::*[self::Relationship]")!=null)
            return true;
        return false;
    }

    protected HeaderSection createHeaderSection(IMFElement model) {
        return new WebMLHeaderSection(model, this, modelDocContext, false, true);
    }

    protected PropertySection createPropertySection(IMFElement model) {
        return new WebMLPropertySection(model, this, modelDocContext);
    }

    protected final SummarySection createSummarySection(IMFElement model) {
        // Summary and details sections both receive getChildrenMap(), so they read the entries
        // that fillElementMap put into the children map.
        return new DataModelSummarySection(model, this, modelDocContext,
                getChildrenMap());
    }

    protected DetailsSection createDetailsSection(IMFElement model) {
        return new DataModelDetailsSection(model, this, modelDocContext,
                getChildrenMap());
    }
}
