/*
 * Runs after a custom location changes. It finds the layout system of the location's parent
 * container and, if that system is a grid, runs a fixed series of fixer steps that append undo and
 * redo operations to one RedoUndoOperations. Each step repeats until the fixer asks for no further
 * pass, and each step has its own limit of 1000 passes. All work stops early once the custom
 * location no longer has a root element. Other strategies in the package can call the static entry
 * point with their own operations and their own conversion flag.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.grid.grsys.converter.CustomLocationPreFixer;
import com.cyderex.ide.core.grid.grsys.converter.GridFixer;
import com.cyderex.ide.core.grid.grsys.converter.IFixer;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;

import java.util.List;

public final class CustomLocationPostUpdateStrategy extends
        AbstractLayoutElementPostUpdateStrategy<ICustomLocation> {
    @Override
    protected RedoUndoOperations postUpdate(ICustomLocation element,
            IMFRootElement rootElement) {
        RedoUndoOperations finalOperations = new RedoUndoOperations();
        IGenericPanelLike parentCustomLocationContainer = element
                .getParentCustomLocationContainer();
        ILayoutSystem currentLayoutSystem = LayoutSystemManager.INSTANCE
                .getCurrentLayoutSystem(parentCustomLocationContainer);

        // When the container has no current layout system, the caller gets an empty
        // RedoUndoOperations, not null.
        if (currentLayoutSystem != null) {
            fixCustomLocationBasedOnLayoutSystem(element,
                    parentCustomLocationContainer, finalOperations,
                    rootElement, currentLayoutSystem, true);
        }

        return finalOperations;
    }

    /**
     * Splits the RedoUndoOperations into its undo and redo lists so the fixers can append to both,
     * and passes the conversion flag unchanged to every CustomLocationPreFixer.
     */
    static void fixCustomLocationBasedOnLayoutSystem(
            ICustomLocation customLocationWhereSelectedAreaIsPresent,
            IGenericPanelLike parentCustomLocationContainer,
            RedoUndoOperations finalOperations, IMFRootElement rootElement,
            ILayoutSystem layoutSystem,
            boolean canBeAutomaticallyConveted) {

        fixCustomLocationBasedOnLayoutSystem(
                customLocationWhereSelectedAreaIsPresent,
                parentCustomLocationContainer,
                finalOperations.getUndoOperations(),
                finalOperations.getRedoOperations(), rootElement,
                layoutSystem, canBeAutomaticallyConveted);
        
    }

    /**
     * The order matters: grid wrapping runs first, then cleanup, then removal. Each step runs
     * until it stops asking for passes before the next step starts.
     */
    private final static IFixer.IFixerPriority[] FIXER_STEPS = {
        GridFixer.WRAP_WITH_GRID_CELLTYPE,
        CustomLocationPreFixer.CLEANUP_CUSTOM_LOCATION,
        CustomLocationPreFixer.REMOVE_USELESS_CUSTOM_LOCATION };

    private static void fixCustomLocationBasedOnLayoutSystem(
            ICustomLocation customLocationWhereSelectedAreaIsPresent,
            IGenericPanelLike parentCustomLocationContainer,
            List<IMFOperation> undoOperations,
            List<IMFOperation> redoOperations,
            IMFRootElement rootElement, ILayoutSystem layoutSystem,
            boolean canBeAutomaticallyConveted) {

        // Layout systems other than GridSystem get no fixes, so the operation lists are left
        // untouched.
        if (layoutSystem instanceof GridSystem) {
            GridSystem grSystem = (GridSystem) layoutSystem;

            for (IFixer.IFixerPriority fixerPriority : FIXER_STEPS) {
                boolean newFixRequired = true;
                // The counter is reset for each step. A step may run 1000 times; if it still asks
                // for another pass, the next iteration throws IllegalStateException instead of
                // looping forever.
                int loop = 1000;
                while (newFixRequired) {
                    if (loop <= 0) {
                        throw new IllegalStateException("Loop occurred");
                    }

                    // A new fixer is built on every pass. A true result from fillOperations starts
                    // another pass of the same step, and false moves on to the next step.
                    newFixRequired = (new CustomLocationPreFixer(grSystem,
                        customLocationWhereSelectedAreaIsPresent,
                        canBeAutomaticallyConveted)).fillOperations(
                        undoOperations, redoOperations, fixerPriority);
                    loop--;

                    // the custom location was removed by the fix: nothing left to do
                    if (customLocationWhereSelectedAreaIsPresent == null
                        || customLocationWhereSelectedAreaIsPresent
                            .getRootElement() == null) {
                        return;
                    }

                }
            }
        }

    }
}
