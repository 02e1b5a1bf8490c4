/*
 * Enforces a lifecycle for resource page parts. createControl may succeed only once, builds the
 * panel through the subclass hook, and rejects a null result. update and dispose delegate to
 * doUpdate and doDispose, but both throw IllegalStateException once the part is disposed.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class AbstractResourcePart implements IResourcesPart {

    abstract Composite createControlPanel(Composite parent, FormToolkit toolkit);

    abstract void doDispose();

    /**
     * Template method to implement {@link #update()}.
     */
    abstract void doUpdate();
    
    private boolean disposed;
    private Composite fControlPanel;

    private void checkState() {
        Preconditions.checkState(!disposed, "Disposed");
    }

    @Override
    public final Composite createControl(Composite parent, FormToolkit toolkit) {
        checkState();
        Preconditions.checkState(fControlPanel==null, "Control already created");
        fControlPanel = createControlPanel(parent, toolkit);
        Preconditions.checkNotNull(fControlPanel);
        return fControlPanel;
    }

    protected final Composite getControlPanel() {
        return fControlPanel;
    }
    
    /**
     * False before createControl, or after SWT has disposed the panel.
     */
    final boolean isControlReady() {
        if (fControlPanel==null || fControlPanel.isDisposed()) {
            return false;
        }
        return true;
    }

    @Override
    public final void dispose() {
        checkState();
        try {
            doDispose();
        }
        finally {
            // Marked disposed even if doDispose throws, so any later dispose or update fails the
            // state check.
            disposed = true;
        }
    }

    @Override
    public final void update() {
        checkState();
        doUpdate();
    }

}
