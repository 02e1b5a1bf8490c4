/*
 * Tracks the connections attached to the current selection in a web view diagram so that a filter
 * can hide or show them. When the selection changes, addConnectionsToRefreshByCurrentSelection
 * walks each selected element and its nested containers. It stores the ids of incoming and
 * outgoing flows in two sets and queues those flows for refresh. computeConnectionMustBeHidden
 * later reads the two sets together with the filter manager's flags to decide, for each
 * connection, whether it is hidden. Both sets live as long as the manager and are cleared on each
 * new selection and on dispose.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IAbstractPageContainer;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponentContainer;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.IToolbarContainer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class WebViewAlphaFigureManager extends AbstractWebMLAlphaFigureManager {
    public static final String             KEY                  = "WEBVIEW";
    public static final int                DEFAULT_FILTER_VALUE = 0;
    /**
     * Ids of flows entering the selected elements; rebuilt on each selection and read when
     * visibility is decided.
     */
    private final Collection<String>       incomingConnectionIds;
    /**
     * Ids of flows leaving the selected elements, with the same life cycle as the incoming set.
     */
    private final Collection<String>       outgoingConnectionIds;

    public WebViewAlphaFigureManager(MFGraphEditor graphEditor) {
        super(graphEditor, WebViewAlphaFigureManager.KEY);
        incomingConnectionIds = new HashSet<String>();
        outgoingConnectionIds = new HashSet<String>();
    }

    @Override
    protected void doDispose() {
        // Each clear has its own try, so one failure is logged without stopping the other clear or
        // the base dispose.
        try {
            this.incomingConnectionIds.clear();
        } catch (Throwable t) {
            logException(t);
        }
        try {
            this.outgoingConnectionIds.clear();
        } catch (Throwable t) {
            logException(t);
        }
        super.doDispose();
    }

    @Override
    protected Set<Collection<String>> getConnectionIdsSets() {
        // Holds the two fields themselves rather than copies, so the caller sees the ids of the
        // latest selection.
        Set<Collection<String>> result = new HashSet<Collection<String>>();
        result.add(incomingConnectionIds);
        result.add(outgoingConnectionIds);
        return result;
    }

    @Override
    protected void addConnectionsToRefreshByCurrentSelection(List<IMFElement> selectedElements, Set<IMFElement> elementsToRefresh) {
        // Ids of the previous selection are dropped first; otherwise the filter would still count
        // an earlier selection's flows as incoming or outgoing.
        this.incomingConnectionIds.clear();
        this.outgoingConnectionIds.clear();
        Collection<IMFElement> incomingConnections = new HashSet<>();
        Collection<IMFElement> outgoingConnections = new HashSet<>();
        // Example: selecting a page with flow A coming in and flow B going out puts A in the
        // incoming set and B in the outgoing set, and both are refreshed.
        for (IMFElement selectedElement : selectedElements) {
            fillConnections(selectedElement, incomingConnections, outgoingConnections);
        }
        for (IMFElement connection : incomingConnections) {
            String id = computeElementId(connection);
            // A flow with a blank id is still refreshed below, but the filter cannot match it,
            // because only ids are stored.
            if (!StringUtils.isBlank(id)) {
                this.incomingConnectionIds.add(id);
            }
        }
        for (IMFElement connection : outgoingConnections) {
            String id = computeElementId(connection);
            if (!StringUtils.isBlank(id)) {
                this.outgoingConnectionIds.add(id);
            }
        }
        // Queues the flows themselves so their figures are redrawn for the new selection.
        elementsToRefresh.addAll(incomingConnections);
        elementsToRefresh.addAll(outgoingConnections);
    }

    private final void fillConnections(IMFElement selectedElement, Collection<IMFElement> incomingConnections, Collection<IMFElement> outgoingConnections) {
        // Null elements and elements with a blank id are skipped, and so are connections, so only
        // nodes contribute flows.
        String elementId = selectedElement != null ? getElementId(selectedElement) : null;
        if (StringUtils.isBlank(elementId)) {
            return;
        }
        if (isConnection(selectedElement)) {
            return;
        }
        fillNavigationElement(selectedElement, incomingConnections, outgoingConnections);
    }

    @Override
    protected final boolean isConnection(IMFElement selectedElement) {
        // Only parameter flows count as connections here; any selected element that is not an
        // IParameterFlow is walked as a node.
        return selectedElement instanceof IParameterFlow;
    }

    /**
     * Adds the element's incoming flows, taken physically, and its outgoing flows, taken
     * logically. It then recurses into each child list of every container interface the element
     * implements, so selecting a container also covers the flows of everything nested in it. An
     * element that implements several container interfaces is walked through each one; duplicate
     * flows collapse only when the caller passes sets.
     */
    static final void fillNavigationElement(IMFElement selectedElement, Collection<IMFElement> incomingConnections, Collection<IMFElement> outgoingConnections) {
        incomingConnections.addAll(Flows.getIncomingFlowsPhysically(selectedElement));
        outgoingConnections.addAll(Flows.getOutgoingFlowsLogically(selectedElement));
        if (selectedElement instanceof IAlternativeContainer) {
            for (IMFElement e : ((IAlternativeContainer) selectedElement).getAlternativeList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IAreaContainer) {
            for (IMFElement e : ((IAreaContainer) selectedElement).getAreaList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IAbstractPageContainer) {
            for (IMFElement e : ((IAbstractPageContainer) selectedElement).getAbstractPageList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IPageContainer) {
            for (IMFElement e : ((IPageContainer) selectedElement).getPageList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IScreenSetContainer) {
            for (IMFElement e : ((IScreenSetContainer) selectedElement).getScreenSetList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IScreenContainer) {
            for (IMFElement e : ((IScreenContainer) selectedElement).getScreenList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IToolbarContainer) {
            for (IMFElement e : ((IToolbarContainer) selectedElement).getToolbarList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IPluginComponentContainer) {
            for (IMFElement e : ((IPluginComponentContainer<?>) selectedElement).getPluginComponentList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IActionContainer) {
            for (IMFElement e : ((IActionContainer) selectedElement).getActionList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
        if (selectedElement instanceof IModuleContainer) {
            for (IMFElement e : ((IModuleContainer) selectedElement).getModuleList()) {
                fillNavigationElement(e, incomingConnections, outgoingConnections);
            }
        }
    }

    @Override
    protected boolean computeConnectionMustBeHidden(IMFElement element, List<IMFElement> selectedElements) {
        // First rule: with the hide-transport filter on, a data flow is hidden unless its parent
        // or its target is among the selected elements. With nothing selected, every data flow is
        // hidden. A data flow that passes this rule falls through to the next one.
        if (getFilterManager().isHideTransportFilter()) {
            if (element instanceof IDataFlow) {
                boolean skip = false;
                if (selectedElements != null && !selectedElements.isEmpty()) {
                    IDataFlow connection = (IDataFlow) element;
                    if (selectedElements.contains(connection.getParentElement())) {
                        skip = true;
                    } else if (selectedElements.contains(connection.getTargetElement())) {
                        skip = true;
                    }
                }
                if (!skip) {
                    return true;
                }
            }
        }
        // Second rule: with an active filter, a connection stays visible only if it is incoming
        // and incoming flows are shown, or outgoing and outgoing flows are shown. Example: with
        // only show-outgoing on, a flow found only in the incoming set is hidden.
        if (getFilterManager().isActiveFilter()) {
            String id = getElementId(element);
            boolean isIncoming = incomingConnectionIds.contains(id);
            boolean isOutoging = outgoingConnectionIds.contains(id);
            if (getFilterManager().isShowIncomingFilter() && isIncoming) {
                return false;
            }
            if (getFilterManager().isShowOutgoingFilter() && isOutoging) {
                return false;
            }
            return true;
        }
        // Without an active filter, only the data flows caught by the first rule are hidden.
        return false;
    }
}
