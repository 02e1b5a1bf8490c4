/*
 * Tells the shared view refresh logic which connection and node model classes the service view
 * displays, taking them from the service view editor configurations. A title refresh is requested
 * when an element's name attribute changes.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ITrigger;

import java.util.Set;

public final class ServiceViewEditorRefreshStrategy
        extends
            AbstractViewEditorRefreshStrategy {
    @Override
    protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
        // The raw double cast treats the connection config keys as parameter flow classes; the
        // cast itself copies nothing.
        return (Set<Class<? extends IParameterFlow>>) (Set) ServiceViewEditorConfigs.CONNECTION_CONFIGS
                .keySet();
    }

    @Override
    protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
        // The node config keys are copied into a new set, so adding ITrigger leaves the
        // configuration untouched.
        final Set<Class<? extends IMFElement>> set = Sets
                .newHashSet(ServiceViewEditorConfigs.GRAPH_NODE_CONFIGS
                        .keySet());
        set.add(ITrigger.class);
        return set;
    }

    public boolean refreshTitle(final IMFElement elem,
            final MFElementChangedEvent event) {
        final IMFElementDelta elemDelta = event.getDelta(elem);
        if (elemDelta != null && elemDelta.isAttributeChanged("name")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }
}
