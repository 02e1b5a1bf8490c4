/*
 * Limits the service view context menu to component types that are operations and are enabled for
 * the ServiceView view type under the current project nature. Every event type is accepted, and
 * operations are reported as supported.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

public final class ServiceViewEditorContextMenuContributor
        extends
            AbstractCydeRexViewEditorContextMenuContributor {
    public ServiceViewEditorContextMenuContributor(final MFGraphEditor graphEditor) {
        super(graphEditor);
    }

    @Override
    protected boolean accept(final IComponentType componentType) {
        // Both conditions must hold, so a non-operation component is rejected even if the view
        // type enables it.
        if (componentType.isOperation()
                && componentType
                        .isEnabledForViewType("ServiceView", //$NON-NLS-1$
                                getProjectNatureId())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean accept(final IEventType eventType) {
        return true;
    }

    @Override
    public boolean supportOperations() {
        return true;
    }
}
