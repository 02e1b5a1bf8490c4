/*
 * After a grid changes, brings it in line with the layout system of its nearest panel-like
 * ancestor and returns the undo and redo operations for those changes. For a grid layout system it
 * runs a fixed sequence of fixer steps, repeating each one until it adds no more redo operations.
 * For any layout system it then removes unsupported layout-manager parameters on the grid's parent
 * and clears non-empty grid attributes the system rejects.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.grid.grsys.converter.GridFixer;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.IFixer;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;

import java.util.List;

public final class GridPostUpdateStrategy extends AbstractLayoutElementPostUpdateStrategy<IGrid> {

  @Override
  protected RedoUndoOperations postUpdate(IGrid item, IMFRootElement rootElement) {
    RedoUndoOperations result = new RedoUndoOperations();
    IGenericPanelLike parentPanel = null;
    ILayoutSystem layoutSystem = null;
    IMFElement parent = item.getParentElement();
    // Walks up from the grid's parent to the first IGenericPanelLike. Without one, or when the
    // manager reports no layout system, nothing runs and an empty result is returned.
    while (parent != null) {
      if (parent instanceof IGenericPanelLike) {
        parentPanel = (IGenericPanelLike) parent;
        layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(parentPanel);
        break;
      }
      parent = parent.getParentElement();
    }
    if (layoutSystem != null)
      fixGridBasedOnLayoutSystem(item, parentPanel, result, rootElement, layoutSystem, true);

    return result;
  }

  /**
   * Package-level entry that splits a RedoUndoOperations into its undo and redo lists for the
   * private overload.
   */
  static void fixGridBasedOnLayoutSystem(IGrid grid, IGenericPanelLike parentPanel,
    RedoUndoOperations result, IMFRootElement rootElement, ILayoutSystem layoutSystem,
    boolean canBeAutomaticallyConveted) {
    fixGridBasedOnLayoutSystem(grid, parentPanel, result.getUndoOperations(),
        result.getRedoOperations(), rootElement, layoutSystem, canBeAutomaticallyConveted);
  }

  /**
   * The steps run in this order, each repeated until it settles before the next begins.
   */
  private static final IFixer.IFixerPriority[] FIXER_STEPS = new IFixer.IFixerPriority[] {
      GridFixer.FIX_GRID_STRUCTURE, GridFixer.SPLIT_AND_MERGE_EMTPY_CELLS,
      GridFixer.FIX_COLUMN_COUNT, GridFixer.WRAP_WITH_GRID_CELLTYPE,
      GridFixer.REMOVE_USELESS_GRID_ATTRIBUTES_N_CHILDREN_UNDER_GRID_CONTAINER,
      GridFixer.CLEANUP_CELLS, };

  private static void fixGridBasedOnLayoutSystem(IGrid grid, IGenericPanelLike parentPanel,
    List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
    IMFRootElement rootElement, ILayoutSystem layoutSystem, boolean canBeAutomaticallyConveted) {
    if (layoutSystem instanceof GridSystem) {
      GridSystem grSys = (GridSystem) layoutSystem;
      for (IFixer.IFixerPriority fixerPriority : FIXER_STEPS) {
        int last = redoOperations.size();
        // Allows at most 1000 passes per step. The check runs before each pass, so a 1001st
        // attempt throws; that exception is raised outside the try and is not wrapped.
        int cnt = 1000;
        // repeat each step until it stops producing new operations
        while (true) {
          if (cnt-- <= 0) {
            throw new IllegalStateException("Loop occurred");
          }
          try {
            // A new GridFixer is built for every pass. The step ends once a pass leaves the redo
            // list at the size reached by the previous pass.
            GridFixer fixer = new GridFixer(grSys, grid, parentPanel, canBeAutomaticallyConveted);
            fixer.fillOperations(undoOperations, redoOperations, fixerPriority);
            int curr = redoOperations.size();
            if (curr != last) {
              last = curr;
              continue;
            } else {
              break;
            }
          } catch (final Throwable e) {
            throw new IFixer.FixerException(fixerPriority, e);
          }
        }
      }

    }

    // Runs for every layout system, not only grid systems; a null system skips it.
    if (layoutSystem != null) {
      // fix LayoutParameter(policy)
      IMFElement parent = grid.getParentElement();
      if (parent != null) {
        // Removals go through Operations.removeNode with the same undo and redo lists, so they are
        // recorded with the fixer operations.
        for (IMFElement lp : parent.selectElements(
            "layout:LayoutParameter[@type = 'layoutManager']")) {
          String parameterName = lp.valueOf("@name");
          boolean supportLayoutParameterName =
              layoutSystem.supportLayoutParameterName(parameterName);
          if (!supportLayoutParameterName) {
            Operations.removeNode(lp, undoOperations, redoOperations, rootElement);
          }
        }
      }
      // fix mappings
      AbstractMFClipboardHandler clipboardHandler =
          (AbstractMFClipboardHandler) grid.getClipboardHandler();
      // The grid's clipboard handler must be an AbstractMFClipboardHandler, or the cast above
      // throws ClassCastException. Each listed attribute with a non-empty value that the layout
      // system does not support is set to null through the helper, which records undo and redo
      // operations. Empty or absent values are left alone.
      for (String attributeName : clipboardHandler.getAttributeNamesToCopy()) {
        String attrValue = grid.valueOf('@' + attributeName);
        // we remove ONLY if attribute is not DEFAULT and layouSystem doesn't
        // support it
        if (!Strings.isNullOrEmpty(attrValue)
            && !layoutSystem.supportGridAttribute(attributeName)) {
          GridSystemFixerHelper.changeAttributeValue(grid, attributeName, null, undoOperations,
              redoOperations, rootElement);
        }
      }
    }
  }
}
