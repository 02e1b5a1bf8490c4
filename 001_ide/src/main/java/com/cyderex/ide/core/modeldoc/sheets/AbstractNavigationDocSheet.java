/*
 * Groups a navigation element's contents for documentation and supplies a fixed key order plus the
 * navigation summary and details sections. fillElementMap collects the model and its id-bearing
 * descendants, stopping at any element that is itself one of the context's models. It takes the
 * flows of those elements and splits them into incoming, outgoing and internal lists. It registers
 * landmarks and flows under custom keys, then the inherited grouping, then plug-in units. The
 * static sortKeys ranks tag keys by a fixed table and always puts the landmark and flow keys last.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.modeldoc.sections.NavigationDetailsSection;
import com.cyderex.ide.core.modeldoc.sections.NavigationSummarySection;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractNavigationDocSheet extends StandardDocSheet {

    public static final SheetChildrenMapKey.CustomKey UNITS_KEY = new SheetChildrenMapKey.CustomKey("Unit", "Component");

    public static final SheetChildrenMapKey.CustomKey LANDMARKS_KEY = new SheetChildrenMapKey.CustomKey("Landmark");

    public static final SheetChildrenMapKey.CustomKey INCOMING_LINKS_KEY = new SheetChildrenMapKey.CustomKey("Incoming Link",
            "Incoming Flow");

    public static final SheetChildrenMapKey.CustomKey OUTGOING_LINKS_KEY = new SheetChildrenMapKey.CustomKey("Outgoing Link",
            "Outgoing Flow");

    public static final SheetChildrenMapKey.CustomKey INTERNAL_LINKS_KEY = new SheetChildrenMapKey.CustomKey("Internal Link",
            "Internal Flow");

    /**
     * Rank of each known tag key, where a lower number sorts earlier. Keys missing from the map
     * sort after all ranked keys.
     */
    private static final Map<SheetChildrenMapKey, Integer> CUSTOM_KEYS_ORDER;

    static {
        Map<SheetChildrenMapKey, Integer> temp = new HashMap<SheetChildrenMapKey, Integer>();

        // Ranks follow insertion order: Area=0, Page=1, MasterContainer=2, ModulePackage=3,
        // ContentModuleDefinition=4, ActionDefinition=5, HybridModuleDefinition=6.
        int order = 0;
        // Areas
        temp.put(SheetChildrenMapKey.createTagKey("Area"), order++);
        // Pages
        temp.put(SheetChildrenMapKey.createTagKey("Page"), order++);
        // MasterContainers
        temp.put(SheetChildrenMapKey.createTagKey("MasterContainer"), order++);
        // ModulePackages
        temp.put(SheetChildrenMapKey.createTagKey("ModulePackage"), order++);
        // ContentModuleDefinitions
        temp.put(SheetChildrenMapKey.createTagKey("ContentModuleDefinition"), order++);
        // ActionDefinitions
        temp.put(SheetChildrenMapKey.createTagKey("ActionDefinition"), order++);
        // HybridModuleDefinitions
        temp.put(SheetChildrenMapKey.createTagKey("HybridModuleDefinition"), order++);

        CUSTOM_KEYS_ORDER = Collections.unmodifiableMap(temp);
    }

    public AbstractNavigationDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
        super(model, id, modelDocContext);
    }

    public static final List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
        List<SheetChildrenMapKey> list = new ArrayList<SheetChildrenMapKey>(input);

        // These four keys are taken out before sorting and appended after it, so they end the list
        // in this fixed order whether or not the input had them.
        list.remove(LANDMARKS_KEY);
        list.remove(INCOMING_LINKS_KEY);
        list.remove(OUTGOING_LINKS_KEY);
        list.remove(INTERNAL_LINKS_KEY);

        Collections.sort(list, new Comparator<SheetChildrenMapKey>() {
            public int compare(SheetChildrenMapKey o1, SheetChildrenMapKey o2) {
                Integer i1 = CUSTOM_KEYS_ORDER.get(o1);
                Integer i2 = CUSTOM_KEYS_ORDER.get(o2);
                // When neither key is ranked, the keys' own natural order decides.
                if (i1 == null && i2 == null) {
                    return o1.compareTo(o2);
                }
                // An unranked key counts as Integer.MAX_VALUE, so it comes after any ranked key.
                // For example, Page (1) against an unranked key gives 1 - MAX_VALUE, which is
                // negative, so Page sorts first. Ranks are 0 to 6 and the both-null case returns
                // earlier, so the subtraction cannot overflow.
                if (i1 == null) {
                    i1 = Integer.MAX_VALUE;
                }
                if (i2 == null) {
                    i2 = Integer.MAX_VALUE;
                }
                return i1 - i2;
            }
        });

        list.add(LANDMARKS_KEY);
        list.add(INCOMING_LINKS_KEY);
        list.add(OUTGOING_LINKS_KEY);
        list.add(INTERNAL_LINKS_KEY);

        return list;
    }

    private Set<IMFElement> getLocalElements(IMFElement model) {
        Set<IMFElement> set = new HashSet<IMFElement>();
        if (!modelDocContext.getModels().contains(model)) {
            String id = model.valueOf("@id");
            if (!StringUtils.isBlank(id)) {
                set.add(model);
            }
            for (Iterator<?> children = model.selectElements("*").iterator(); children.hasNext();) {
                IMFElement child = (IMFElement) children.next();
                if(child instanceof IMFElement) {
                    set.addAll(getLocalElements(child));
                }
            }
            return set;
        } else {
            return set;
        }
    }

    protected final void fillElementMap(IMFElement model, Map<SheetChildrenMapKey, List<IMFElement>> elementMap,
            Set<SheetChildrenMapKey> customSortedKeys, Set<IMFElement> visitedElements) {

        List<IMFElement> landmars = new ArrayList<IMFElement>();
        List<IMFElement> incomingFlows = new ArrayList<IMFElement>();
        List<IMFElement> outgoingFlows = new ArrayList<IMFElement>();

        // The model itself is always included, but it contributes flows only if its own @id is
        // non-blank.
        Set<IMFElement> elements = new HashSet<IMFElement>();
        elements.add(model);
        // Direct children are checked for landmarks here, and the full gathered set is checked
        // again below. The contains test keeps each landmark listed once.
        for (Iterator<?> nodes = model.selectElements("*").iterator(); nodes.hasNext();) {
            IMFElement node = (IMFElement) nodes.next();
            elements.addAll(getLocalElements(node));
            if(node instanceof IGenericLandmarkContributor) {
                if (((IGenericLandmarkContributor)node).contributeLandmarks()) {
                    if (!landmars.contains(node)) {
                        landmars.add(node);
                    }
                }
            }
        }

        for (Iterator<?> nodes = elements.iterator(); nodes.hasNext();) {
            IMFElement node = (IMFElement) nodes.next();

            if (node instanceof IGenericLandmarkContributor && ((IGenericLandmarkContributor) node)
                    .contributeLandmarks()) {
                if (!landmars.contains(node)) {
                    landmars.add(node);
                }
            }
            // Only elements with a non-blank id add flows. Incoming flows are looked up physically
            // and outgoing flows logically.
            String nodeId = node.valueOf("@id");
            if(!StringUtils.isBlank(nodeId)) {
                incomingFlows.addAll(Flows.getIncomingFlowsPhysically(node));
                outgoingFlows.addAll(Flows.getOutgoingFlowsLogically(node));
            }
        }

        // A flow in both lists starts and ends inside the gathered set, so it counts as internal.
        // For example, a flow from one child page to another is outgoing for the first and
        // incoming for the second. Removing it from both lists leaves only the flows that cross
        // the boundary.
        List<IMFElement> internalLinks = new ArrayList<IMFElement>(CollectionUtils.intersection(
                incomingFlows, outgoingFlows));

        incomingFlows.removeAll(internalLinks);
        outgoingFlows.removeAll(internalLinks);

        // Landmarks use the hierarchical comparator, while the three flow lists below use the flat
        // comparator.
        Collections.sort(landmars, modelDocContext.getHierarchicalElementComparator());
        addCustomSortedList(landmars, LANDMARKS_KEY, elementMap, customSortedKeys);

        List<IMFElement> incomingFlowsList = new ArrayList<IMFElement>();
        for (Iterator<?> i = incomingFlows.iterator(); i.hasNext();) {
            IMFElement link = (IMFElement) i.next();
            // Each flow goes to parseChildren with the list that is then sorted and registered
            // under its key, sharing visitedElements with every other parseChildren call in this
            // method.
            parseChildren(link, elementMap, customSortedKeys, visitedElements, incomingFlowsList);
        }
        Collections.sort(incomingFlowsList, modelDocContext.getFlatElementComparator());
        addCustomSortedList(incomingFlowsList, INCOMING_LINKS_KEY, elementMap, customSortedKeys);

        List<IMFElement> outgoingLinksList = new ArrayList<IMFElement>();
        for (Iterator<?> i = outgoingFlows.iterator(); i.hasNext();) {
            IMFElement link = (IMFElement) i.next();
            parseChildren(link, elementMap, customSortedKeys, visitedElements, outgoingLinksList);
        }
        Collections.sort(outgoingLinksList, modelDocContext.getFlatElementComparator());
        addCustomSortedList(outgoingLinksList, OUTGOING_LINKS_KEY, elementMap, customSortedKeys);

        List<IMFElement> internalLinksList = new ArrayList<IMFElement>();
        for (Iterator<?> i = internalLinks.iterator(); i.hasNext();) {
            IMFElement link = (IMFElement) i.next();
            parseChildren(link, elementMap, customSortedKeys, visitedElements, internalLinksList);
        }
        Collections.sort(internalLinksList, modelDocContext.getFlatElementComparator());
        addCustomSortedList(internalLinksList, INTERNAL_LINKS_KEY, elementMap, customSortedKeys);

        // The inherited grouping runs after the landmark and flow keys are registered and before
        // the plug-in unit list is built.
        super.fillElementMap(model, elementMap, customSortedKeys, visitedElements);

        List<IMFElement> pluginUnitList = new ArrayList<IMFElement>();
        // Panel-like models list all of their view components. Other models list only the
        // IPluginComponent entries directly under Operations.
        if (model instanceof IGenericPanelLike) {
            for (Iterator<IViewComponent> iterator = WebModelHelper.getAllViewComponents(model).iterator(); iterator
                    .hasNext();) {
                IViewComponent viewComponent = iterator.next();
                parseChildren(viewComponent, elementMap, customSortedKeys, visitedElements, pluginUnitList);
            }

        } else {
            for (Iterator<?> units = model.selectElements("Operations/*").iterator(); units.hasNext();) {
                IMFElement unit = (IMFElement) units.next();
                if (unit instanceof IPluginComponent) {
                    parseChildren(unit, elementMap, customSortedKeys, visitedElements, pluginUnitList);
                }
            }
        }
        Collections.sort(pluginUnitList, modelDocContext.getHierarchicalElementComparator());
        addCustomSortedList(pluginUnitList, UNITS_KEY, elementMap, customSortedKeys);
    }



    public final boolean showChildrenOnlyInDetailsSection(IMFElement element) {

        // Returns true when the element, or an ancestor, is a ViewComponents or Operations
        // element, or when it is an IServiceDataProviders. Every other element returns false.
        if (element.selectSingleElement("ancestor-or-self::*[self::ViewComponents or self::Operations]") == null
                && !(element instanceof IServiceDataProviders)) {
            return false;
        }

        return true;
    }

    /**
     * The summary and details sections both receive this sheet, the shared context and the same
     * children map.
     */
    protected final SummarySection createSummarySection(IMFElement model) {
        return new NavigationSummarySection(model, this, modelDocContext, getChildrenMap());
    }



    protected final DetailsSection createDetailsSection(IMFElement model) {
        return new NavigationDetailsSection(model, this, modelDocContext, getChildrenMap());
    }



}
