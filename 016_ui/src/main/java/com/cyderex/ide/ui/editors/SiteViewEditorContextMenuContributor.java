/*
 * Limits the site view context menu to component types enabled for the SiteView view type under
 * the current project nature. Every event type is accepted, and operations are reported as not
 * supported.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

public final class SiteViewEditorContextMenuContributor
        extends
            AbstractSiteViewEditorContextMenuContributor {
    public SiteViewEditorContextMenuContributor(final MFGraphEditor graphEditor) {
        super(graphEditor);
    }

    @Override
    protected boolean accept(final IComponentType componentType) {
        // Unlike the service view, no operation check is applied here.
        return componentType.isEnabledForViewType("SiteView", //$NON-NLS-1$
                getProjectNatureId());
    }

    @Override
    protected boolean accept(final IEventType eventType) {
        return true;
    }

    @Override
    public boolean supportOperations() {
        return false;
    }
}
