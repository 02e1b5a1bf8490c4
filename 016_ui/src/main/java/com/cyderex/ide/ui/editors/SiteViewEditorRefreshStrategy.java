/*
 * Tells the shared view refresh logic which connection and node classes the site view displays.
 * After the inherited refresh, it runs the site view outline refresh. A title refresh is requested
 * when the element's name or protected attribute changed, or when the event changes homeSiteView
 * on a web model.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.SiteViewOutlineRefreshStrategy;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

public final class SiteViewEditorRefreshStrategy
        extends
            AbstractViewEditorRefreshStrategy {
    @Override
    protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
        return (Set<Class<? extends IParameterFlow>>) (Set) SiteViewEditorConfigs.CONNECTION_CONFIGS
                .keySet();
    }

    @Override
    protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
        // Unlike the service view, the node key set is returned as is, with no extra types added.
        return SiteViewEditorConfigs.GRAPH_NODE_CONFIGS.keySet();
    }

    @Override
    public void doRefresh(final MFElementChangedEvent event,
            final MFRefreshHandler<Object, GraphicalEditPart> handler) {
        // The inherited refresh runs first, then the outline strategy runs on the same event and
        // handler.
        super.doRefresh(event, handler);
        SiteViewOutlineRefreshStrategy.doRefresh3(event, handler);
    }

    public final boolean refreshTitle(final IMFElement elem,
            final MFElementChangedEvent event) {
        final IMFElementDelta elemDelta = event.getDelta(elem);
        if (elemDelta != null
                && (elemDelta.isAttributeChanged("name") || elemDelta.isAttributeChanged("protected"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        // if homeSiteView is set also refresh
        for (Iterator iterator = event.getDeltasByAttributeName("homeSiteView").iterator(); iterator.hasNext();) { //$NON-NLS-1$
            IMFElementDelta delta = (IMFElementDelta) iterator.next();
            if (delta.getElement() instanceof IWebModel) {
                return true;
            }
        }
        return false;
    }
}
