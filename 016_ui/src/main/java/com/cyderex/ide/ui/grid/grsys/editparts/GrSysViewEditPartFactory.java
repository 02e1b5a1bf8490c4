/*
 * Builds the GEF edit parts for the grid-system view, choosing the part class from the parent
 * (context) part and the model type. A null context yields a GridRootEditPart sized from
 * UIGridInfo. Under that root, cells become container parts, sometimes with their model swapped
 * for a nested grid or core cell. Under a cell part, content becomes a grid, cell or generic
 * content part. Each created part gets the shared page configuration before its model, and
 * failures are rethrown or turned into null depending on the layout system.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public final class GrSysViewEditPartFactory implements EditPartFactory {
  /**
   * Page configuration handed to every created part; the constructor rejects null.
   */
  private final GrSysViewPageConfiguration configuration;

  public GrSysViewEditPartFactory(GrSysViewPageConfiguration configuration) {
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  public EditPart createEditPart(EditPart context, Object model) {
    if (model == null) {
      return null;
    }
    // Declared outside the try so the catch block can see the layout system found so far; a
    // failure before it is set always ends in a quiet null.
    GridItemEditPart<?, ?> editPart = null;
    ILayoutSystem layoutSystem = null;
    try {
      // GEF passes a null context when creating the viewer's top-level contents part, so only
      // grids, master containers and toolbars get a part here.
      if (context == null) {
        // verify container types
        if (model instanceof IGrid || model instanceof IMasterContainer || model instanceof IToolbar) {
          GridHelper gridHelper = configuration.layoutViewerEditorPart.getGridHelper();
          if (gridHelper == null) {
            return null;
          }
          final UIGridInfo uiGridInfo = new UIGridInfo((IMFElement) model);
          layoutSystem = uiGridInfo.layoutSystem;
          // UIGridInfo reports zero columns for a layout system that is not a GridSystem, so no
          // root part is made for it.
          if (uiGridInfo.columnCount <= 0) {
            return null;
          }
          editPart = new GridRootEditPart(uiGridInfo.columnCount, uiGridInfo.columnWidth, uiGridInfo.rowHeight, configuration.getRowsSelectionManager());
          ((GridRootEditPart) editPart).setGridHelper(gridHelper);
        }
      } else if (context instanceof GridRootEditPart) {
        final GridRootEditPart gridRootEditPart = (GridRootEditPart) context;
        if (model instanceof ICell) {
          ICell cell = (ICell) model;
          final IGrid parentGrid = GridHelper.getParentGrid(cell);
          layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(cell);
          // Verify that the models corresponds with the parent editpart.
          final IGrid contextGrid = gridRootEditPart.getGrid();
          GridType contextGridType = gridRootEditPart.getGridType();
          // In a GRID-type root, a cell whose only child is a grid gets a container part whose
          // model becomes that grid (GRID type) or its core cell (CELL type), and any other cell
          // gets a CellEditPart; a grid child of another type leaves editPart null and ends in the
          // exception below.
          if (contextGridType == GridType.GRID) {
            // the models of the editparts are grids
            IMFElement child = GridType.getOnlyChild(cell);
            if (child instanceof IGrid) {
              IGrid subGrid = (IGrid) child;
              GridType subGridType = GridType.getType(subGrid);
              if (GridType.GRID == subGridType) {
                editPart = new ContainerWithGridEditPart(configuration);
                model = subGrid;
              } else if (GridType.CELL == subGridType) {
                editPart = new ContainerWithGridEditPart(configuration);
                model = GridType.getCoreCell(subGrid);
              }
            } else {
              editPart = new CellEditPart(configuration);
            }
          } else if (contextGridType == GridType.CELL) {
            // A mismatch is only logged; the part is still created with the cell as its model.
            if (parentGrid != contextGrid) {
              Logs.logWarning("Invalid parent grid:\n" + parentGrid + "insteadof\n" + contextGrid, WRUIPlugin.getDefault().getBundle());
            }
            // the models of the editparts are cells
            editPart = new ContainerStandardEditPart(configuration);
            model = cell;
          }
        } else if (model instanceof ICustomLocation) {
          layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem((ICustomLocation) model);
          editPart = new CustomLocationHiddenEditPart();
        }
      } else if (context instanceof AbstractCellEditPart) {
        // the model is a grid, a cell or some other cell content
        layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem((IMFElement) model);
        // Under a cell part the model is content: a nested grid, a nested cell, or anything else
        // as generic content.
        if (model instanceof IGrid) {
          editPart = new GridAsContentEditPart(configuration);
        } else if (model instanceof ICell) {
          editPart = new CellAsContentEditPart(configuration);
        } else {
          editPart = new CellContentEditPart(configuration);
        }
      }
      // No branch matched; the exception thrown here is handled by the catch below like any other
      // failure.
      if (editPart == null) {
        final Object contextModel = context.getModel();
        throw new IllegalArgumentException("Could not find an edit part for element " + model.getClass() + " with context " + (contextModel != null ? contextModel.getClass() : null));
      }
      // The configuration must come before the model, because GridItemEditPart.setModel checks it
      // first.
      editPart.setConfiguration(configuration);
      editPart.setModel(model);
    } catch (Throwable e) {
      // Errors surface only when the model's layout system is named "grid"; for any other or
      // unknown layout system the factory returns null and logs nothing.
      if (layoutSystem == null || !layoutSystem.getName().equals("grid")) {
        // be really silent
        return null;
      }
      Logs.logError(e, WRUIPlugin.getDefault().getBundle());
      // Guava rethrows runtime exceptions and errors unchanged and wraps checked ones in a
      // RuntimeException, so the return below is not reached on this path.
      Throwables.propagate(e);
    }
    return editPart;
  }

  /**
   * Reads column count, column width and row height for a root container from its current layout
   * system; master containers and toolbars use the grid-wide column count, grids their current
   * one.
   */
  private static final class UIGridInfo {
    final ILayoutSystem layoutSystem;
    final int columnCount;
    final int columnWidth;
    final int rowHeight;

    private UIGridInfo(IMFElement element) {
      layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(element);
      IUILayoutSystem<?> uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystem.getName());
      if (layoutSystem instanceof GridSystem) {
        if (element instanceof IMasterContainer || element instanceof IToolbar) {
          GridSystem.ColumnCount columnCount = ((GridSystem) layoutSystem).readGridColumnCount(element);
          this.columnCount = columnCount.count;
          columnWidth = uiLayoutSystem.getColumnWidth(columnCount);
          rowHeight = uiLayoutSystem.getRowHeight();
        } else {
          GridSystem.ColumnCount columnCount = ((GridSystem) layoutSystem).readCurrentColumnCount((IGrid) element);
          this.columnCount = columnCount.count;
          columnWidth = uiLayoutSystem.getColumnWidth(columnCount);
          rowHeight = uiLayoutSystem.getRowHeight();
        }
      } else {
        // A non-grid layout system gives all zeros, which makes the factory decline the root.
        columnCount = 0;
        columnWidth = 0;
        rowHeight = 0;
      }
    }
  }

}
