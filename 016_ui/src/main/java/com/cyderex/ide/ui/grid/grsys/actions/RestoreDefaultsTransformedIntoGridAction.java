/*
 * Restores a grid by turning it back into plain elements and then turning the single resulting
 * element into a grid again, as one undoable step. The action is enabled only for a GRID-type
 * grid, found from the selection, whose parent is not generic-panel-like. Both commands run at
 * once and are gathered in a compound command whose own execute does nothing. Pushing it on the
 * command stack therefore records them for undo and redo without running them twice.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoGridCommand;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoGridInput;
import com.cyderex.ide.ui.grid.grsys.commands.TransformIntoUnitCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

@SuppressWarnings("nls")
public final class RestoreDefaultsTransformedIntoGridAction extends AbstractTransformIntoAction {

    private static final boolean DISABLED = ("".equals("xxx"));
    public static final String LABEL = "Restore defaults";

    static {
        if (DISABLED) {
            MFDebugHelper
                    .printOutTraceLine("Restore..." + MFDebugHelper.MULTI_SPACE);
        }
    }

    public RestoreDefaultsTransformedIntoGridAction(IWorkbenchPart part,
            GrSysViewPageConfiguration conf) {
        super(part, conf);
    }

    /**
     * Returns the selected grid (or the parent grid of the selection), if it
     * is a plain grid not contained in a generic panel.
     * 
     * @return
     */
    private IGrid getGrid() {
        try {
            IMFElement element = SelectionHelper
                    .getModelElement(getSelection(), true);
            IGrid grid;
            if (element instanceof IGrid) {
                grid = (IGrid) element;
            } else if (element != null) {
                // A selection that is not a grid uses its enclosing grid.
                grid = GridHelper.getParentGrid(element);
            } else {
                grid = null;
            }
            if (grid == null) {
                return null;
            }
            if (GridType.GRID != GridType.getType(grid)) {
                return null;
            }
            if (grid.getParentElement() instanceof IGenericPanelLike) {
                return null;
            }
            return grid;
        } catch (Throwable exception) {
            // Errors while resolving the grid disable the action instead of propagating.
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            return null;
        }
    }

    /**
     * Enabled exactly when getGrid finds a grid.
     */
    protected boolean calculateEnabled() {
        if (DISABLED) {
            return false;
        }
        if (getGrid() != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void doRun() {
        try {
            Preconditions.checkNotNull(conf);
            IGrid grid = getGrid();
            Preconditions.checkNotNull(grid);
            // The restored grid must have a parent grid, which serves as the grid to show after
            // undo when the root model is not a grid.
            IGrid parentGrid = GridHelper.getParentGrid(grid);
            Preconditions.checkNotNull(parentGrid);
            IMFElement model = conf.getCurrentGridRootModel();
            final IMFElement currentSelectedEement = SelectionHelper
                    .getModelElement(getSelection(), true);
            final IGrid currentGrid;
            // currentGrid is the grid shown again after undo: the view's root when that is a grid,
            // otherwise the parent grid.
            if (model instanceof IGrid) {
                currentGrid = (IGrid) model;
            } else {
                currentGrid = parentGrid;
            }
            final CompoundCommand cc = new CompoundCommand() {
                /**
                 * Shows the original grid again and reselects the element in
                 * the outline after undo
                 */
                protected void handleUndone() {
                    try {
                        UpGridAction.perform(currentGrid, conf
                                .getGraphEditor().getMultiEditor());
                        SpecialPagePartsHelper.selectGridOutline(
                                currentSelectedEement,
                                conf.layoutViewerEditorPart);
                    } catch (Throwable exception) {
                        Logs.logError(exception,
                                exception.getLocalizedMessage(), WRUIPlugin
                                        .getDefault().getBundle());
                    }
                }

                @Override
                public void execute() {
                    // the contained commands are executed before being added
                }

                // CompoundCommand undoes the children in reverse order; afterwards the view and
                // the outline selection are brought back.
                @Override
                public void undo() {
                    super.undo();
                    handleUndone();
                }

                @Override
                public void redo() {
                    super.redo();
                }
            };
            TransformIntoUnitCommand cmd = new TransformIntoUnitCommand(grid,
                    conf);
            // Elements are read only if the command can execute, and exactly one is required,
            // since that single element is turned into a grid again below.
            List<IMFElement> elementsToPlace = cmd.canExecute() ? cmd
                    .getElementsToPlace() : null;
            int size = elementsToPlace != null ? elementsToPlace.size() : 0;
            if (size <= 0) {
                MessageDialog.openWarning(Workbenches.getActiveShell(),
                        LABEL, "No elements to restore");
                return;
            } else if (size > 1) {
                MessageDialog.openWarning(Workbenches.getActiveShell(),
                        LABEL, "Too many elements to restore");
                return;
            }
            IMFElement elementToReTransformIntoGrid = elementsToPlace.iterator()
                    .next();
            // Executed before being added, because the compound's execute does nothing.
            cmd.execute();
            cc.add(cmd);

            // If the second step fails, the first command is undone so the grid is not left
            // dissolved, and the error goes on to the outer log.
            try {
                // Now re-transform into grid
                TransformIntoGridInput transintoGridInput = TransformIntoGridInput
                        .get(conf, elementToReTransformIntoGrid);
                TransformIntoGridCommand transformIntoGridCommand = new TransformIntoGridCommand(
                        transintoGridInput, conf);
                Preconditions.checkState(transformIntoGridCommand.canExecute());
                transformIntoGridCommand.execute();
                cc.add(transformIntoGridCommand);
            } catch (Throwable e) {
                cmd.undo();
                throw e;
            }

            // Executing on the stack calls the no-op execute and records cc, so a single undo
            // reverses both commands.
            cc.setLabel(LABEL);
            conf.getCommandStack().execute(cc);
        } catch (Throwable exception) {
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }
}
