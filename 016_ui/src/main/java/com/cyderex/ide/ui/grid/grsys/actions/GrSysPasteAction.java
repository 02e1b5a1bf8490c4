/*
 * Paste action for the grid system view, which decides when pasting is allowed, what the menu text
 * reads and where clipboard elements land. calculateEnabled stores the paste target in a field
 * that run later reads, so run relies on an earlier enablement check. run turns the clipboard set
 * into a ParentCellBoundsCollection and picks a target grid and a starting row and column. It
 * builds a paste-into-cell or paste-into-grid command according to the target grid's type.
 * TargetGridChecker tests the pasted bounds against the target grid's size and used cells, so the
 * user is warned before the command runs on the view's command stack.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.AbstractGrSysPasteCommand;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysPasteIntoCellCommand;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysPasteIntoGridCommand;
import com.cyderex.ide.ui.grid.grsys.editparts.GridRootEditPart;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public final class GrSysPasteAction extends PasteAction {
    /**
     * Also used as the first line of the Yes/No question shown when pasted cells overflow to the
     * right or would overwrite used cells.
     */
    public static final String NOT_ENOUGH_SPACE_TEXT = "There is no enough space to paste selected elements.";
    /**
     * Gives the current root grid, location info, edit part and command stack; the constructor
     * rejects null.
     */
    private final GrSysViewPageConfiguration conf;

    /**
     * Paste target from the last calculateEnabled call, which clears it to null first; run reads
     * it without recomputing it.
     */
    private IMFElement selectedElement;

    public GrSysPasteAction(
            IWorkbenchPart editor, 
            GrSysViewPageConfiguration conf) {
        super(editor);
        this.conf = conf;
        Preconditions.checkNotNull(conf);
    }

    @Override
    public void update() {
        super.update();

        boolean insideFlag = false;

        IStructuredSelection selection = Selections
                .toStructuredSelection(getSelection());
        // Looks up the selection itself instead of reading the field, so the label follows the
        // current selection.
        IMFElement selectedElement = SelectionHelper.getModelElement(
                selection, true);
        // Paste Inside is shown for a grid that is not the root shown in the view, or for a cell
        // of a CELL-type grid whose parent grid is not that root; anything else keeps the plain
        // label.
        if (selectedElement instanceof IGrid) {
            insideFlag = conf.getCurrentGridRootModel() != selectedElement;
        } else if (selectedElement instanceof ICell
                && GridType.CELL == GridType
                        .getParentGridType((ICell) selectedElement)) {
            insideFlag = conf.getCurrentGridRootModel() != GridHelper
                    .getParentGrid(selectedElement);
        }

        if (insideFlag) {
            setText("Paste Inside");
        } else {
            setText("Paste");
        }
    }

    @Override
    public boolean calculateEnabled() {

        // Cleared first so that every early false return leaves no stale target for run.
        this.selectedElement = null;

        if (!AbstractGrSysPasteCommand.ENABLED) {
            return false;
        }

        final GrSysViewPageConfiguration.GrSysLocationInfo grSysLocationInfo = conf
                .getGrSysLocationInfo();
        // Pasting needs a location inside a grid; with no location info the action stays disabled.
        if (grSysLocationInfo == null || !grSysLocationInfo.isInsideGrid) {
            return false;
        }

        IStructuredSelection selection = Selections
                .toStructuredSelection(getSelection());
        // Exactly one selected item is required; empty or multiple selections disable the action.
        if (selection.size() != 1) {
            return false;
        }
        selectedElement = SelectionHelper.getModelElement(selection, true);
        // With no model element in the selection, the view's root grid becomes the target, which
        // run treats as a paste at the current location.
        if (selectedElement == null) {
            selectedElement = conf.getCurrentGridRootModel();
        }
        // Layout components, their parts and sub-pages are rejected as paste targets.
        if (selectedElement instanceof ILayoutComponent
                || selectedElement instanceof ILayoutComponentPart
                || selectedElement instanceof ISubPage) {
            return false;
        }

        // The inherited check runs only after all target checks pass.
        return super.calculateEnabled();
    }

    /**
     * Checks whether the pasted cells fit into the target grid and whether
     * they would override already used cells.
     */
    private static final class TargetGridChecker {
        final boolean noFreeRightCells;
        final boolean noFreeBottomCells;
        final boolean overriding;

        /**
         * Each bounds is shifted so the top-left pasted element lands at (rowIndex, columnIndex),
         * then every covered cell is tested; e.g. start (2,3), minimums row 5 and column 1, and
         * bounds at row 6 column 1 spanning 2 by 2 in a 4 by 4 grid give r0 = 3 and c0 = 3, so
         * cell (3,4) sets the right flag and (4,3) the bottom flag.
         */
        TargetGridChecker(
                int rowIndex, int columnIndex,
                Grid myTargetGrid,
                ParentCellBoundsCollection parentCellBoundsCollection,
                boolean checkOverriding) {

            // Negative indices fail here, so the cell paste in run, which uses -1, builds no
            // checker.
            Preconditions.checkState(rowIndex >= 0 && columnIndex >= 0,
                    "Invalid info %s,%s", rowIndex, columnIndex);
            Preconditions.checkNotNull(myTargetGrid);
            Preconditions.checkNotNull(parentCellBoundsCollection);
            Preconditions
                    .checkState(GridType.GRID == GridType
                            .getType(myTargetGrid.modelGrid));

            Squares.SquaresGroups.SquaresGroup allCurrentUsedSpace = null;
            // Used cells are gathered only when overriding is checked; while this stays null the
            // loop tracks overflow alone.
            if (checkOverriding) {
                allCurrentUsedSpace = Squares.SquaresGroups
                        .getAllUsedGroups(myTargetGrid);
            }

            boolean noFreeRightCells = false;
            boolean noFreeBottomCells = false;
            boolean overriding = false;

            try {

                for (GridSystem.ParentCellBounds bounds : parentCellBoundsCollection.map
                        .values()) {

                    int r0 = rowIndex + bounds.rowIndex
                            - parentCellBoundsCollection.minRowIndex;
                    int c0 = columnIndex + bounds.columnIndex
                            - parentCellBoundsCollection.minColumnIndex;

                    for (int r = 0; r < bounds.rowSpan; r++) {

                        final int columnSpan;
                        // A CELL-type bounds fills a whole row, so it is tested across as many
                        // columns as the target grid has, starting at c0, which overflows to the
                        // right whenever c0 is above zero.
                        if (GridType.CELL == bounds.gridType) {
                            columnSpan = myTargetGrid.columnCount;
                        } else {
                            columnSpan = bounds.columnSpan;
                        }

                        for (int c = 0; c < columnSpan; c++) {

                            int r1 = r0 + r;
                            int c1 = c0 + c;

                            boolean testRight = c1 < myTargetGrid.columnCount;
                            boolean testBottom = r1 < myTargetGrid.rowCount;

                            noFreeRightCells |= !testRight;
                            noFreeBottomCells |= !testBottom;

                            if (allCurrentUsedSpace != null) {

                                // Cells outside the grid cannot be in use, so overriding is tested
                                // only inside it.
                                if (testBottom && testRight) {
                                    overriding |= allCurrentUsedSpace.has(r1,
                                            c1);
                                }

                                // nothing more to find out
                                if (noFreeRightCells && noFreeBottomCells
                                        && overriding) {
                                    return;
                                }
                            } else {

                                // Without overriding checks, once both overflow flags are set no
                                // later cell can change the result.
                                if (noFreeRightCells && noFreeBottomCells) {
                                    return;
                                }
                            }
                        }
                    }
                }

            } finally {

                // The finally block assigns the final fields on the early returns as well as after
                // the loops; an exception still leaves the constructor and reaches run.
                this.noFreeRightCells = noFreeRightCells;
                this.noFreeBottomCells = noFreeBottomCells;
                this.overriding = overriding;
            }
        }
    }

    @Override
    public void run() {
        try {

            // dataId comes from PasteAction; if no element set is on the clipboard, the paste does
            // nothing.
            ClipboardManager.ClipboardManagerData clipboardManagerData = getClipboardManager()
                    .getDataByDataId(dataId);
            final ClipboardElementSet clipboardElementSet = clipboardManagerData.clipboardElementSet;
            if (clipboardElementSet == null) {
                return;
            }

            Preconditions.checkNotNull(clipboardElementSet.copyInfoContributor);
            // Throws a RuntimeException, caught and logged below, if an element has no
            // contributions.
            ParentCellBoundsCollection parentCellBoundsCollection = ParentCellBoundsCollection
                    .get(clipboardElementSet);

            GridRootEditPart gridRootEditPart = conf
                    .getCurrentGridRootEditPart();
            final IGrid currentRootGrid = gridRootEditPart.getGrid();
            Preconditions.checkNotNull(currentRootGrid);
            final GrSysViewPageConfiguration.GrSysLocationInfo grSysLocationInfo = conf
                    .getGrSysLocationInfo();
            Preconditions.checkNotNull(grSysLocationInfo);
            Preconditions.checkState(grSysLocationInfo.isInsideGrid);
            final GridType rootGridType = gridRootEditPart.getGridType();

            final GridHelper gridHelper = gridRootEditPart.getGridHelper();
            Grid myGrid = gridHelper.getGridItem(currentRootGrid);
            Preconditions.checkNotNull(myGrid);

            final IGrid targetGrid;
            final int startingRowIndex, startingColumnIndex;
            TargetGridChecker checker = null;

            // Three targets: the view's root grid of GRID type takes the paste at the clicked
            // location with overflow and overriding checks, another grid gets the rows appended
            // below its last row, and a cell pastes into its CELL-type parent grid.
            if (selectedElement == gridRootEditPart.getModel()
                    && GridType.GRID == rootGridType) {

                // paste at the current location of the root grid
                targetGrid = currentRootGrid;
                startingRowIndex = grSysLocationInfo.rowIndex;
                startingColumnIndex = grSysLocationInfo.columnIndex;
                checker = new TargetGridChecker(startingRowIndex,
                        startingColumnIndex, myGrid, parentCellBoundsCollection,
                        true);

            } else if (selectedElement instanceof IGrid) {

                // append below the selected grid
                targetGrid = (IGrid) selectedElement;
                Grid myTargetGrid = gridHelper.getGridItem(targetGrid);
                Preconditions.checkNotNull(myTargetGrid);

                // Starting at rowCount puts every pasted row outside the grid, so
                // noFreeBottomCells ends true whenever anything is pasted and only right overflow
                // counts; overriding is not checked.
                startingRowIndex = myTargetGrid.rowCount;
                startingColumnIndex = 0;
                checker = new TargetGridChecker(startingRowIndex,
                        startingColumnIndex, myTargetGrid,
                        parentCellBoundsCollection, false);

            } else if (selectedElement instanceof ICell) {

                targetGrid = GridHelper.getParentGrid(selectedElement);
                Preconditions
                        .checkState(GridType.CELL == GridType
                                .getType(targetGrid));

                // The cell command gets -1 for both indices and no checker is built.
                startingRowIndex = -1;
                startingColumnIndex = -1;

            } else {
                // Any other target ends here; the throw is logged by the catch below.
                throw new RuntimeException("Unexpected state " + selectedElement);
            }

            AbstractGrSysPasteCommand cmd;
            // The command class follows the target grid's type, not the branch taken above.
            if (GridType.CELL == GridType.getType(targetGrid)) {
                cmd = new GrSysPasteIntoCellCommand(
                        conf,
                        targetGrid,
                        parentCellBoundsCollection,
                        startingRowIndex,
                        startingColumnIndex,
                        null);
            } else {
                cmd = new GrSysPasteIntoGridCommand(
                        conf,
                        targetGrid,
                        parentCellBoundsCollection,
                        startingRowIndex,
                        startingColumnIndex,
                        null);
            }

            // A non-OK precompute status is shown with its message and stops the paste before
            // anything runs.
            IStatus precomputeStatus = cmd.precompute();
            if (precomputeStatus != null && !precomputeStatus.isOK()) {

                String warningMessage = precomputeStatus.getMessage();

                showWarningDialog(warningMessage, new String[] { IDialogConstants.OK_LABEL });
                return;
            }

            // Bottom overflow alone raises no warning; right overflow or overriding asks the user,
            // and only Yes goes on.
            if (checker != null
                    && (checker.noFreeRightCells || checker.overriding)
                    && !showWarningDialog(NOT_ENOUGH_SPACE_TEXT
                        + "\n"
                        + "The elements being pasted will be resized and the existing ones overridden. Continue?", new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL })) {
                return;
            }

            // A command that cannot execute fails here and is logged instead of being run.
            Preconditions.checkState(cmd.canExecute());
            conf.getCommandStack().execute(cmd);

        } catch (Throwable exception) {
            // Every failure, including the checks above, is logged rather than shown to the user.
            Logs.logError(exception, exception.getLocalizedMessage(),
                    WRUIPlugin.getDefault().getBundle());
        }
    }

    /**
     * Opens a warning dialog.
     * 
     * @param msg
     * @param buttons
     * @return true if the first button was pressed
     */
    private static boolean showWarningDialog(String msg, String[] buttons) {

        // Button 0 is the default; any other result, including closing the dialog, counts as
        // declining.
        MessageDialog dialog = new MessageDialog(Workbenches.getActiveShell(),
                "Paste", null, msg, MessageDialog.WARNING, buttons,
                0);

        if (dialog.open() == 0) {
            return true;
        } else {
            return false;
        }

    }
}
