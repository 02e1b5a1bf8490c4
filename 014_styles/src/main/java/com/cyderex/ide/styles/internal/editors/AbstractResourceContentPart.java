/*
 * Base for parts nested inside a ResourceConfigurationPart, which reach the resources page through
 * it. update(boolean) records whether the part is active and then runs the inherited update. Its
 * final doUpdate computes the enabled flag from the page's read-only state and the selection's
 * inherited flag, then passes the model and that flag to the subclass hook.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

abstract class AbstractResourceContentPart extends AbstractResourcePart {

    protected final ResourceConfigurationPart fResourceConfigurationPart;

    AbstractResourceContentPart(ResourceConfigurationPart resourceConfigurationPart) {
        fResourceConfigurationPart = Preconditions.checkNotNull(resourceConfigurationPart);
    }

    protected final boolean isActive() {
        return isActive;
    }

    public final void update(boolean isActive) {
        this.isActive = isActive;
        update();
    }

    private boolean isActive;

    private final boolean isReadOnly() {
        return fResourceConfigurationPart.fResourcesPage.isReadOnly();
    }

    protected final ResourceModel getResourceModel() {
        return fResourceConfigurationPart.fResourcesPage.getSingleSelectedResourceModel();
    }

    @Override
    final void doUpdate() {
        ResourceModel resourceModel = getResourceModel();
        fEnabled = !isReadOnly() && (resourceModel == null || !resourceModel.isInherited);
        // The model is looked up again here, so the subclass receives a fresh read of the
        // selection.
        doUpdate(getResourceModel(), fEnabled);
    }

    private boolean fEnabled;

    protected final boolean isEnabled() {
        return fEnabled;
    }

    abstract void doUpdate(@Nullable ResourceModel resourceModel, boolean enabled);
    
    protected final void notifiyModelChanged() {
        fResourceConfigurationPart.fResourcesPage.notifiyModelChanged();
    }
}
