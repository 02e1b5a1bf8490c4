/*
 * Lays out pages by updating the coordinates of links inside and out of each page. doLayout
 * collects the target panel, or the top-level pages and master containers below the element, and
 * performPageLayout handles each one. It sorts the page's view components so the least linked come
 * first, updates each component's outgoing links that stay within one ViewComponents ancestor, and
 * updates the page's own outgoing flows. It then passes the components to
 * removeNegativeCoordinates and recurses into nested pages and into the pages of alternatives,
 * each with its own visited set.
 */
package com.cyderex.ide.ui.formatter;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IViewComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PageFormatter extends AbstractElementFormatter {

    private static final Comparator<IViewComponent> VIEW_COMPONENT_COMPARATOR = new Comparator<IViewComponent>() {
        @Override
        public int compare(IViewComponent comp1, IViewComponent comp2) {
            // the less linked is the best! and on the left!
            int links1 = getIncomingIntraPageFlows(comp1).size();
            int links2 = getIncomingIntraPageFlows(comp2).size();
            // Ascending by the count of incoming intra-page interaction flows; both counts are
            // non-negative, so the difference cannot overflow.
            return links1 - links2;
        }
    };

    private static final Comparator<IParameterFlow> FLOW_COMPARATOR = new Comparator<IParameterFlow>() {
        @Override
        public int compare(IParameterFlow o1, IParameterFlow o2) {
            // Data flows sort after all other flows, and because Collections.sort is stable, [data
            // A, nav B, data C] becomes [nav B, data A, data C].
            if (o1 instanceof IDataFlow) {
                return (o2 instanceof IDataFlow) ? 0 : 1;
            } else if (o2 instanceof IDataFlow) {
                return -1;
            }
            return 0;
        }
    };

    public PageFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
        super(nodeMap, connectionMap);
    }

    @Override
    protected void doLayout(IMFElement element) {
        List<IGenericPanelLike> pages = Lists.newArrayList();
        // A single panel is laid out alone and a module view gets nothing; any other element
        // contributes its descendant top-level pages and every MasterContainer below it.
        if (element instanceof IGenericPanelLike) {
            pages.add((IGenericPanelLike) element);
        } else if (!(element instanceof IModuleView)) {
            pages.addAll(GridHelper.getDescendantTopLevelPages(element));
            pages.addAll(element.selectElements(".//MasterContainer"));
        }
        for (Iterator<IGenericPanelLike> iterator = pages.iterator(); iterator.hasNext();) {
            performPageLayout(iterator.next());
        }
    }

    private void performPageLayout(IGenericPanelLike page) {
        List<IViewComponent> viewComponents = page.getPluginComponentList();
        // Collections.sort sorts the returned list in place and keeps the original order among
        // components with the same link count.
        Collections.sort(viewComponents, VIEW_COMPONENT_COMPARATOR);

        // do intra page layout removing negative coordinates
        Set<IMFElement> visitedElements = new HashSet<>();
        for (Iterator<IViewComponent> iterator = viewComponents.iterator(); iterator.hasNext();) {
            IViewComponent component = iterator.next();
            if (!visitedElements.contains(component)) {
                // performUnitLayout marks only the component itself as visited and does not
                // recurse, so each component is handled once, in sorted order.
                performUnitLayout(component, visitedElements);
            }
        }

        // do page connections layout
        for (IParameterFlow flow : Flows.getOutgoingFlowsLogically(page)) {
            // The page's own outgoing flows are updated after all of its components.
            linkProcessor.updateLinkSourceTargetCoordinates(flow);
        }
        removeNegativeCoordinates(visitedElements);

        // do layout for sub pages
        List<IGenericPage> subPages = Lists.newArrayList();
        // A page can be both a page container and an alternative container, so both lists are
        // gathered.
        if (page instanceof IPageContainer) {
            subPages.addAll(((IPageContainer) page).getPageList());
        }
        if (page instanceof IAlternativeContainer) {
            for (IAlternative alternative : ((IAlternativeContainer) page).getAlternativeList()) {
                subPages.addAll(alternative.getPageList());
            }
        }
        for (Iterator<IGenericPage> iterator = subPages.iterator(); iterator.hasNext();) {
            IGenericPage supPage = iterator.next();
            // The nested page gets its own visited set and its own removeNegativeCoordinates call
            // inside the recursive call.
            performPageLayout(supPage);
        }
    }

    private void performUnitLayout(IViewComponent component, Set<IMFElement> visitedElements) {
        if (visitedElements.contains(component)) {
            return;
        }
        visitedElements.add(component);
        List<IParameterFlow> flows = Lists.newArrayList(Flows.getOutgoingFlowsLogically(component));
        // Non-data flows from a component are updated before its data flows.
        Collections.sort(flows, FLOW_COMPARATOR);
        for (IParameterFlow flow : flows) {
            if (isContentToContentIntraPageLink(flow)) {
                linkProcessor.updateLinkSourceTargetCoordinates(flow);
            }
        }
    }

    private static List<IInteractionFlow> getIncomingIntraPageFlows(IViewComponent component) {
        List<IInteractionFlow> flows = Lists.newArrayList();
        for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(component)) {
            // Only interaction flows that pass the intra-page test are counted, and this count
            // drives the component sort order.
            if (!(flow instanceof IInteractionFlow) || !isContentToContentIntraPageLink(flow)) {
                continue;
            }
            flows.add((IInteractionFlow) flow);
        }
        return flows;
    }

    private static boolean isContentToContentIntraPageLink(IParameterFlow flow) {
        if (!(flow.getSourceElement() instanceof IViewComponent) || !(flow.getTargetElement() instanceof IViewComponent)) {
            return false;
        }
        // The source side is looked up from the flow's own ancestors, while the target side is
        // looked up from the target element's ancestors.
        IMFElement sourceViewComponents = flow.selectSingleElement("ancestor::ViewComponents");
        IMFElement targetViewComponents = flow.getTargetElement().selectSingleElement("ancestor::ViewComponents");
        // Compared by identity; if neither end has a ViewComponents ancestor, both are null and
        // the link still counts as intra-page.
        if (sourceViewComponents != targetViewComponents) {
            return false;
        }
        return true;
    }
}
