/*
 * Base for grid system view actions that need the view configuration: run is final and hands off
 * to doRun, which subclasses implement.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.actions.ILazySelectionAction2;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

abstract class GrSysSelectionAction extends LazySelectionAction implements ILazySelectionAction2 {
    protected final GrSysViewPageConfiguration conf;

    public GrSysSelectionAction(IWorkbenchPart part, GrSysViewPageConfiguration conf) {
        super(part);
        this.conf = conf;
        Preconditions.checkNotNull(conf);
    }

    /**
     * Final, so subclasses put their work in doRun only.
     */
    @Override
    public final void run() {
        doRun();
    }

    protected abstract void doRun();

    /**
     * Final, so event-driven runs keep the inherited handling.
     */
    @Override
    public final void runWithEvent(Event event) {
        super.runWithEvent(event);
    }
}
