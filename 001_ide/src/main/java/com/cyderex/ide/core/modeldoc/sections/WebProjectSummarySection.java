/*
 * Adjusts a web project's summary section: it fixes the order of the sheet's child keys, treats
 * the untitled-children key as always relevant, places view and context-parameter entries inside
 * the web model's container, and adds no comment for web model elements. Each method either
 * handles its own keys or falls back to the inherited summary-section behaviour, so any other key
 * behaves as in the parent.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.modeldoc.sheets.WebProjectDocSheet;
import com.cyderex.ide.model.IWebModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

public final class WebProjectSummarySection extends WebMLSummarySection {

    public WebProjectSummarySection(
            IMFElement mainModel, ModelDocSheet
            ownerModelDocSheet, IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
        super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
    }

    protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
        // The parent's ordering is copied into a new list so that the removals and insertions
        // below change only this result. Removing a key before inserting it again keeps each key
        // in the list once.
        List<SheetChildrenMapKey> list = new ArrayList<SheetChildrenMapKey>(super.sortKeys(input));
        
        // These two keys are removed and never added back, so they get no place in the returned
        // order.
        list.remove(WebProjectDocSheet.LINKED_RESOURCE_KEY);
        list.remove(WebProjectDocSheet.WEBPROJECT_CHILDREN_WITHOUT_TITLE_MAP_KEY);
        
        list.remove(WebProjectDocSheet.DOMAINMODEL_KEY);
        list.remove(WebProjectDocSheet.WEBMODEL_KEY);
        list.remove(WebProjectDocSheet.SITEVIEW_KEY);
        list.remove(WebProjectDocSheet.SERVICEVIEW_KEY);
        list.remove(WebProjectDocSheet.MODULEVIEW_KEY);
        list.remove(WebProjectDocSheet.CONTEXTPARAMETER_KEY);
        
        // Each add(0, …) pushes the earlier ones to the right, so inserting in reverse gives
        // DOMAINMODEL, WEBMODEL, SITEVIEW, SERVICEVIEW, MODULEVIEW, CONTEXTPARAMETER at the front.
        // These six are added even when the input did not contain them.
        list.add(0, WebProjectDocSheet.CONTEXTPARAMETER_KEY);
        list.add(0, WebProjectDocSheet.MODULEVIEW_KEY);
        list.add(0, WebProjectDocSheet.SERVICEVIEW_KEY);
        list.add(0, WebProjectDocSheet.SITEVIEW_KEY);
        list.add(0, WebProjectDocSheet.WEBMODEL_KEY);
        list.add(0, WebProjectDocSheet.DOMAINMODEL_KEY);
        return list;
    }

    protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key,
                                 IMFElement mainModel) {

        if (WebProjectDocSheet.WEBPROJECT_CHILDREN_WITHOUT_TITLE_MAP_KEY.equals(key)) {
            return true;
        }
        return super.isRelevant(childInfo, key, mainModel);
    }

    protected AbstractContainer chooseContainer(
            SheetChildrenMapKey key, Map<SheetChildrenMapKey, AbstractContainer> containerMap) {
        // The keys are matched by identity, so only these exact constants are redirected. Their
        // container is whatever the map holds for WEBMODEL_KEY, which is null if that key has no
        // entry.
        if (key == WebProjectDocSheet.SITEVIEW_KEY
                || key == WebProjectDocSheet.SERVICEVIEW_KEY
                || key == WebProjectDocSheet.MODULEVIEW_KEY
                || key == WebProjectDocSheet.CONTEXTPARAMETER_KEY) {
            return containerMap.get(WebProjectDocSheet.WEBMODEL_KEY);
        }
        return super.chooseContainer(key, containerMap);
    }

    protected void addCommentTo(ModelDocSheet.ChildInfo child, AbstractContainer childContainer) {
        // A null child is not stopped here and goes on to the parent method.
        if (child!=null && child.element instanceof IWebModel) {
            return;
        }
        super.addCommentTo(child, childContainer);
    }
}
