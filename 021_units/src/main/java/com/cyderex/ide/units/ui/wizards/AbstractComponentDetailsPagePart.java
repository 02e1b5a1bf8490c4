/*
 * Base for one project type's details card on the component wizard page, with a fixed lifecycle:
 * construct, create the control once, show or hide it through update, then dispose once.
 * Subclasses supply the panel, update, disposal and validation hooks. This class enforces the call
 * order with state checks and sends every update back to the owning page's validation.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.ide.components.core.ComponentsProjectType;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractComponentDetailsPagePart<C extends PluginElementWizardContext.IPluginElementSubWizardContext> {
    
    /**
     * Set only by dispose; once true, every method that calls checkState throws
     * IllegalStateException.
     */
    private boolean disposed;

    private Composite fControlPanel;

    private ComponentWizardContext fWizardContext;

    private final ComponentsProjectType componentsProjectType;

    private ComponentDetailsWizardPage fWizardPage;

    AbstractComponentDetailsPagePart(ComponentDetailsWizardPage wizardPage, ComponentsProjectType componentsProjectType) {
        this.fWizardPage = wizardPage;
        // Fails fast if the page has no wizard context yet, because the sub-context lookup below
        // depends on it.
        this.fWizardContext = Preconditions.checkNotNull(wizardPage.getWizardContext());
        this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
    }

    private final ComponentDetailsWizardPage getWizardPage() {
        return fWizardPage;
    }

    protected final void updateWizardValidationStatus() {
        getWizardPage().validate();
    }

    protected final ComponentWizardContext getWizardContext() {
        return fWizardContext;
    }

    public final ComponentsProjectType getComponentsProjectType() {
        return componentsProjectType;
    }

    protected final C getSubComponentWizardContext() {
        // Looked up on each call from the shared wizard context by this part's project type, not
        // cached.
        return (C) fWizardContext.getSubComponentWizardContext(componentsProjectType);
    }

    private void checkState() {
        Preconditions.checkState(!this.disposed, "Disposed");
    }

    public final Composite createControl(Composite parent) {
        checkState();
        // A second call throws, so a part has at most one panel.
        Preconditions.checkState(fControlPanel == null, "Control already created");
        this.fControlPanel = this.createControlPanel(parent);
        Preconditions.checkNotNull(this.fControlPanel);
        return this.fControlPanel;
    }
    
    public final Composite getControlPanel() {
        checkState();
        return Preconditions.checkNotNull(this.fControlPanel);
    }

    abstract Composite createControlPanel(Composite parent);

    public final void dispose() {
        checkState();
        try {
            doDispose();
        } finally {
            fWizardContext = null;
            fWizardPage = null;
            this.disposed = true;
        }
    }

    abstract void doDispose();

    public final void update(boolean visible) {
        checkState();
        doUpdate(visible);
        // Revalidates after the subclass update, so the page message and completion follow the new
        // visibility.
        updateWizardValidationStatus();
    }

    abstract void doUpdate(boolean visible);

    abstract Status validate();

}
