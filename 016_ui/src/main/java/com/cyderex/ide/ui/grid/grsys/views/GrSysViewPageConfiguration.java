/*
 * Configures the grid-system layout page: a GEF viewer shows one grid, master container, top-level
 * toolbar or custom location. The item is picked from the current selection, or else from the
 * input page. Around the viewer sit a pool tree with a page preview, a breadcrumb bar, two
 * location parts and several panels that can take the viewer's place. Most methods are callbacks
 * of AbstractViewPageConfiguration that compute viewer contents, build controls and react to
 * selection, keys, mouse, drag and menus. Many of them pass the event on to the location parts in
 * fLocationsParts, in the order those parts were added. State shared between callbacks includes
 * the cached row count, the info from the last mouse press and the handle layer taken from the
 * root edit part.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.StructuredSelectionWithData;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.commons.mf.ui.actions.PasteAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFBreadcrumb;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFFigureCanvas;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.MFSelectionManager;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.grid.managers.PageValidation;
import com.cyderex.ide.core.grid.managers.PageValidation.PageValidationType;
import com.cyderex.ide.core.operations.CustomLocationClipboardHandler;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.AddRowsAction;
import com.cyderex.ide.ui.grid.grsys.actions.GoIntoGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.GoUpGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.GrSysCutAction;
import com.cyderex.ide.ui.grid.grsys.actions.GrSysPasteAction;
import com.cyderex.ide.ui.grid.grsys.actions.RemoveRowsAction;
import com.cyderex.ide.ui.grid.grsys.actions.RestoreDefaultsTransformedIntoGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.SetCustomizeContentAction;
import com.cyderex.ide.ui.grid.grsys.actions.SurroundingWithCellAction;
import com.cyderex.ide.ui.grid.grsys.actions.SurroundingWithGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.TransformIntoGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.TransformIntoUnitAction;
import com.cyderex.ide.ui.grid.grsys.commands.AbstractGrSysPasteCommand;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.CellEditPartType;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode.GrSysCustomLocationsGroup;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationTreeEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysViewEditPartFactory;
import com.cyderex.ide.ui.grid.grsys.editparts.GridRootEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;
import com.cyderex.ide.ui.grid.grsys.editparts.ResizeCellHandle;
import com.cyderex.ide.ui.grid.grsys.editparts.ResizingCellManager;
import com.cyderex.ide.ui.grid.grsys.editparts.SelectionByKeyboardManager;
import com.cyderex.ide.ui.grid.grsys.views.SpecialPagePart.ISpecialPageInput;
import com.cyderex.ide.ui.grid.grsys.views.SpecialPagePartFactory.Type;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;
import com.cyderex.ide.ui.grid.views.AbstractGridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridTreeContentProvider;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.grid.views.PoolTreeViewer;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Handle;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public final class GrSysViewPageConfiguration extends AbstractViewPageConfiguration<GridSystem> {

	/**
	 * Creates the grid viewer at most once and also keeps the child of the given parent that holds
	 * the viewer's control, so the whole panel can be handled as one. getViewer and
	 * getControlPanel return null until createViewer has run.
	 */
	static abstract class GridGraphicalViewerMaker {
		private MFScrollingGraphicalViewer fViewer;
		private Control fControlPanel;

		public MFScrollingGraphicalViewer createViewer(Composite parent) {
			// A second call fails with IllegalStateException, so each maker owns exactly one
			// viewer.
			Preconditions.checkState(fViewer == null);
			fViewer = Preconditions.checkNotNull(doCreateViewer(parent));
			fControlPanel = Preconditions.checkNotNull(retrieveControlPanel(fViewer.getControl(), parent));
			return fViewer;
		}

		/**
		 * Walks up from the viewer control to the composite whose parent is the given one.
		 * Example: a canvas inside composite A inside parent P returns A; a canvas that is a
		 * direct child of P returns the canvas itself.
		 */
		private static Control retrieveControlPanel(Control ctrl, Composite parent) {
			Composite p = ctrl.getParent();
			if (p == parent) {
				return ctrl;
			}
			return retrieveControlPanel(p, parent);
		}

		abstract MFScrollingGraphicalViewer doCreateViewer(Composite parent);

		public MFScrollingGraphicalViewer getViewer() {
			return fViewer;
		}

		public Control getControlPanel() {
			return fControlPanel;
		}
	}

	/**
	 * Selection data key. When a StructuredSelectionWithData maps it to Boolean.TRUE,
	 * doComputeGridGraphicalViewerContents shows the selected grid, or the grid held by the
	 * selected container, instead of the selection's ancestor grid.
	 */
	public static final String USE_THE_SELECTED_GRID_AS_INPUT = "USE_THE_SELECTED_GRID_AS_INPUT";

	public static final String VETO_ACTION = "VETO_ACTION";

	/**
	 * Together with the Y indent this becomes the snap-to-grid origin, so the grid starts at (10,
	 * 10) in the viewer.
	 */
	public static final int GRID_INDENT_X = 10;

	public static final int GRID_INDENT_Y = 10;

	/**
	 * Runs each time the grid viewer gets new contents. The horizontal scroll bar is hidden in
	 * vertical mode and always shown otherwise. A failure there is only logged, so the row count,
	 * the preview and the replacement panels are still updated for the new model.
	 */
	private final AbstractViewPageConfiguration.IGraphicalViewerContentsListener graphicalViewerContentsListener = new IGraphicalViewerContentsListener() {
		public void graphicalViewerContentsChanged(Object oldModel, Object newModel) {
			try {
				MFFigureCanvas figureCanvas = getGridGraphicalViewer().getFigureCanvas();
				if (!isVerticalMode()) {
					figureCanvas.setHorizontalScrollBarVisibility(FigureCanvas.ALWAYS);
				} else {
					figureCanvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
				}
			} catch (Exception exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
			updateRowCount();
			refreshPreviewPanel();
			updateExtraViewerPanels(newModel);
		}
	};

	/**
	 * Recomputes the cached row count after every command stack change, including undo and redo,
	 * so getRowCount gives the grid layer a current value.
	 */
	private final CommandStackListener commandStackListener = new CommandStackListener() {
		public void commandStackChanged(EventObject event) {
			updateRowCount();
		}
	};

	private SetCustomizeContentAction setCustomizeContentAction;

	/**
	 * Special pages keyed by type, filled once in the constructor and then unmodifiable. A type
	 * whose factory returned null has no entry, and every lookup checks for null.
	 */
	private final Map<Type, SpecialPagePart<ISpecialPageInput>> specialPageParts;

	private static final int INFINITVE_ROWS = -1;

	/**
	 * Also the value kept when computing the count throws.
	 */
	private int rowCount = INFINITVE_ROWS;

	/**
	 * When the resizing manager's including mode changes, repaints the handle layer and refreshes
	 * the tooltip of each resize handle on it. fHandleLayer must exist by then; it is set once
	 * createRootEditPart's createHandleLayer has run. Errors are logged and not thrown back into
	 * the manager.
	 */
	private final ResizingCellManager.IIncludingModeStateListener fIncludingModeStateListener = new ResizingCellManager.IIncludingModeStateListener() {
		public void includingModeStateChanged(ResizingCellManager.IncludingModeStateChangedEvent event) {
			try {
				Preconditions.checkNotNull(fHandleLayer);
				fHandleLayer.repaint();
				List<?> children = fHandleLayer.getChildren();
				if (children != null && !children.isEmpty()) {
					for (Object child : children) {
						if (child instanceof ResizeCellHandle) {
							((ResizeCellHandle) child).updateToolTip();
						}
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	/**
	 * Set by createHandleLayer of the root edit part built in createRootEditPart.
	 */
	private MFScalableFreeformRootEditPart.IHandleLayer fHandleLayer;

	private final IMFBreadcrumb breadcrumb;

	private Composite breadcrumbBar;

	/**
	 * Shared with the grid layer created in createRootEditPart and disposed in dispose.
	 */
	private final RowsSelectionManager rowsSelectionManager;

	/**
	 * Result of the last mouse press in the grid viewer. It is reset to null at the start of each
	 * press and stays null when the viewer has no grid root.
	 */
	private GrSysLocationInfo grSysLocationInfo;

	/**
	 * Replacement panels created in getExtraViewerPanels. updateExtraViewerPanels turns one of
	 * them on in place of the grid viewer when the contents cannot be shown as a grid.
	 */
	private Composite masterContainerViewerPanel;

	private Composite previewPanel;

	private Composite emptyVerticalRowsViewerPanel;

	/**
	 * Created once in getExtraViewerPanels and shown when the viewed grid belongs to a custom
	 * location that the part is enabled for.
	 */
	private CustomLocationReadyToBeCustomizedPart fCustomLocationReadyToBeCustomizedPart;

	private Link masterContainerViewerPanelLink;

	/**
	 * Kept from initCustomActions so handleKeyDown can ask these actions for the grid to move into
	 * or up to.
	 */
	private GoIntoGridAction goIntoGridAction;

	private GoUpGridAction goUpGridAction;

	/**
	 * Builds the grid viewer for the GRAPH_GRID location part. It calls the superclass's
	 * createGraphicalViewer and so bypasses this class's override, which itself asks the location
	 * parts to create their controls. The viewer gets an enabled, visible snap grid starting at
	 * the indents, plus the contents listener, keyboard selection and cell resizing; dispose
	 * unhooks both managers again.
	 */
	private final GrSysViewPageConfiguration.GridGraphicalViewerMaker fGridGraphicalViewerMaker = new GrSysViewPageConfiguration.GridGraphicalViewerMaker() {
		MFScrollingGraphicalViewer doCreateViewer(Composite parent) {
			MFScrollingGraphicalViewer gridGraphicalViewer = GrSysViewPageConfiguration.super.createGraphicalViewer(parent);
			gridGraphicalViewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, true);
			gridGraphicalViewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, true);
			gridGraphicalViewer.setProperty(SnapToGrid.PROPERTY_GRID_ORIGIN, new Point(GRID_INDENT_X, GRID_INDENT_Y));
			addGraphicalViewerContentsListener(graphicalViewerContentsListener);
			SelectionByKeyboardManager.INSTANCE.hook(gridGraphicalViewer);
			ResizingCellManager.INSTANCE.hook(gridGraphicalViewer);
			ResizingCellManager.INSTANCE.addIncludingModeStateListener(fIncludingModeStateListener);
			return gridGraphicalViewer;
		}
	};

	/**
	 * Keys of the two location parts; addLocationsPart allows at most one part per key.
	 */
	enum LocationsPartKey {
		GRAPH_GRID, WEB_FULL_LOCATIONS
	}

	/**
	 * Kept in insertion order, GRAPH_GRID first and WEB_FULL_LOCATIONS second. The update,
	 * selection, mouse, drag and dispose loops all visit the parts in this order.
	 */
	private final List<GridContainerLocationsPart> fLocationsParts = Lists.newArrayList();

	private final Map<GrSysViewPageConfiguration.LocationsPartKey, GridContainerLocationsPart> fLocationsPartsByKey = Maps
			.newHashMap();

	/**
	 * Registers a part under its key. A duplicate key, or a part already present in the map or the
	 * list, fails with IllegalArgumentException before anything is stored. This keeps the map and
	 * the list holding the same parts.
	 */
	private void addLocationsPart(GridContainerLocationsPart locationsPart) {
		Preconditions.checkArgument(!fLocationsPartsByKey.containsKey(locationsPart.key));
		Preconditions.checkArgument(!fLocationsPartsByKey.containsValue(locationsPart));
		Preconditions.checkArgument(!fLocationsParts.contains(locationsPart));

		fLocationsPartsByKey.put(locationsPart.key, locationsPart);
		fLocationsParts.add(locationsPart);
	}

	private GridContainerLocationsPart getGridContainerLocationsPart(
			GrSysViewPageConfiguration.LocationsPartKey key) {
		return fLocationsPartsByKey.get(key);
	}

	public RowsSelectionManager getRowsSelectionManager() {
		return rowsSelectionManager;
	}

	ISelection getGridOutlineSelection() {
		return getGridOutlinePage().getSelection();
	}

	/**
	 * Asks the factory for one part per special page type, with this configuration as owner, and
	 * keys each result by the part's own type rather than the loop type. Null results are skipped,
	 * so the map can hold fewer entries than there are types.
	 */
	private Map<? extends Type, ? extends SpecialPagePart<ISpecialPageInput>> computeSpecialPageParts() {
		Map<Type, SpecialPagePart<ISpecialPageInput>> parts = Maps.newHashMap();
		for (SpecialPagePartFactory.Type type : Type.values()) {
			SpecialPagePart part = SpecialPagePartFactory.get(type, this);
			if (part != null) {
				parts.put(part.type, part);
			}
		}
		return parts;
	}

	/**
	 * Field initializers have run when this body starts, so the viewer maker and the listeners
	 * already exist. The two location parts are registered first, GRAPH_GRID with the viewer
	 * maker. The special page parts are built with this as owner before specialPageParts is
	 * assigned. The command stack listener is added last and removed in dispose.
	 */
	public GrSysViewPageConfiguration(LayoutViewerEditorPart layoutViewerEditorPart, MFGraphEditor graphEditor) {
		super("grid", layoutViewerEditorPart, graphEditor, false);
		rowsSelectionManager = new RowsSelectionManager();
		addLocationsPart(new GridContainerLocationsPart(
				GrSysViewPageConfiguration.LocationsPartKey.GRAPH_GRID,
				this,
				new GraphGridContainerLocationPartsMakers(),
				fGridGraphicalViewerMaker));
		addLocationsPart(new GridContainerLocationsPart(
				GrSysViewPageConfiguration.LocationsPartKey.WEB_FULL_LOCATIONS,
				this,
				new WebFullGridContainerLocationPartsMakers(),
				true,
				false));
		// Breadcrumb whose navigation comes from the outline tree. Lookup errors are logged and
		// become null results.
		breadcrumb = new GrSysViewPageBreadcrumb(graphEditor) {
			protected IMFElement getParentElement(IMFElement element) {
				try {
					return computeBreadcrumbParentElement(element);
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
				return null;
			}

			protected IMFElement[] getChildrenElements(IMFElement element) {
				try {
					return computeBreadcrumbChildrenElements(element);
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
				return null;
			}
		};
		specialPageParts = Collections.unmodifiableMap(computeSpecialPageParts());
		getCommandStack().addCommandStackListener(commandStackListener);
	}

	/**
	 * Finds a breadcrumb parent through the outline viewer's edit part tree. The input page has no
	 * parent, a custom location uses its model parent, and an element with no edit part or no
	 * parent edit part gives null. With SKIP_MAIN_GRID set, a grid whose parent is a panel-like
	 * element or sub page is replaced by that parent. So an element whose outline parent is the
	 * main grid of page P gets P.
	 */
	private IMFElement computeBreadcrumbParentElement(IMFElement element) {
		if (element == null || layoutViewerEditorPart == null || layoutViewerEditorPart.getInputPage() == null) {
			return null;
		}
		if (element == layoutViewerEditorPart.getInputPage()) {
			return null;
		}
		if (element instanceof ICustomLocation) {
			return element.getParentElement();
		}
		EditPartViewer viewer = getGridOutlinePage().getViewer();
		Map<?, ?> editPartReg = viewer.getEditPartRegistry();
		EditPart editPart = (EditPart) editPartReg.get(element);
		if (editPart == null) {
			return null;
		}
		EditPart parentEditPart = editPart.getParent();
		if (parentEditPart == null) {
			return null;
		}
		Object parent = parentEditPart.getModel();
		if (!(parent instanceof IMFElement)) {
			Logs.logError("Unexpected type " + parent, WRUIPlugin.getDefault().getBundle());
			return null;
		} else if (GrSysViewPageBreadcrumb.SKIP_MAIN_GRID && parent instanceof IGrid) {
			IMFElement p = ((IGrid) parent).getParentElement();
			if (p instanceof IGenericPanelLike || p instanceof ISubPage) {
				parent = p;
			}
		}
		return (IMFElement) parent;
	}

	/**
	 * Lists an element's breadcrumb children. The input page's model parent has only the input
	 * page as child. Otherwise the children come from the element's outline edit part; a custom
	 * location node falls back to the edit part of its wrapped custom location. A main grid under
	 * a panel-like element or sub page is replaced, through recursion, by its own children. Custom
	 * location groups add their wrapped locations only when placed locally, and any other child
	 * model is logged and skipped.
	 */
	private IMFElement[] computeBreadcrumbChildrenElements(Object element) {
		if (element == null || layoutViewerEditorPart == null || layoutViewerEditorPart.getInputPage() == null) {
			return null;
		}
		if (layoutViewerEditorPart.getInputPage().getParentElement() == element) {
			return new IMFElement[] { layoutViewerEditorPart.getInputPage() };
		}
		EditPartViewer viewer = getGridOutlinePage().getViewer();
		Map<?, ?> editPartReg = viewer.getEditPartRegistry();
		EditPart editPart = (EditPart) editPartReg.get(element);
		if (editPart == null && element instanceof GrSysCustomLocationNode) {
			editPart = (EditPart) editPartReg.get(((GrSysCustomLocationNode) element).getWrappingCustomLocation());
		}
		if (editPart == null) {
			return null;
		}
		List<IMFElement> children = Lists.newArrayList();
		List<?> childrenEditParts = editPart.getChildren();
		if (childrenEditParts != null && !childrenEditParts.isEmpty()) {
			for (Object childEditPart : childrenEditParts) {
				Object childModel = ((EditPart) childEditPart).getModel();
				if (childModel instanceof IMFElement) {
					IMFElement child = (IMFElement) childModel;
					if (GrSysViewPageBreadcrumb.SKIP_MAIN_GRID && child instanceof IGrid) {
						IMFElement p = child.getParentElement();
						if (p instanceof IGenericPanelLike || p instanceof ISubPage) {
							for (IMFElement child2 : computeBreadcrumbChildrenElements(child)) {
								children.add(child2);
							}
							continue; // Skip
						}
					}
					children.add(child);
				} else if (childModel instanceof GrSysCustomLocationsGroup) {
					GrSysCustomLocationsGroup grSysCustomLocationsGroup = (GrSysCustomLocationsGroup) childModel;
					if (GrSysCustomLocationsGroup.Type.PLACED_LOCALLY == grSysCustomLocationsGroup.type) {
						for (GrSysCustomLocationNode node : grSysCustomLocationsGroup.nodes) {
							IMFElement child = node.getWrappingCustomLocation();
							Preconditions.checkNotNull(child);
							children.add(child);
						}
					}
				} else {
					Logs.logWarning("Unexpected child " + childModel, WRUIPlugin.getDefault().getBundle());
				}
			}
		}
		return children.toArray(new IMFElement[0]);
	}

	/**
	 * Removes the listeners and unhooks the managers. It then disposes the breadcrumb, the rows
	 * selection manager and each location part, each in its own try, so one failure still lets the
	 * others and super.dispose run.
	 */
	public void dispose() {
		getCommandStack().removeCommandStackListener(commandStackListener);
		ResizingCellManager.INSTANCE.removeIncludingModeStateListener(fIncludingModeStateListener);
		ResizingCellManager.INSTANCE.unhook(getGridGraphicalViewer());
		SelectionByKeyboardManager.INSTANCE.unhook(getGridGraphicalViewer());

		try {
			if (breadcrumb != null) {
				breadcrumb.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		try {
			if (rowsSelectionManager != null) {
				rowsSelectionManager.dispose();
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		for (GridContainerLocationsPart locationPart : fLocationsParts) {
			try {
				if (locationPart != null) {
					locationPart.dispose();
				}
			} catch (Throwable e) {
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}

		super.dispose();
	}

	/**
	 * Computes the current cell size. Master containers and top-level toolbars read their grid
	 * column count from the model; any other root reads the current count of its grid. The UI
	 * layout system with the same name turns that count into a column width and a row height. As a
	 * side effect the size becomes the viewer's snap-to-grid spacing. Returns null when there is
	 * no root, when the layout system is not a GridSystem, or on any failure.
	 */
	private Dimension getCurrentCellDim() {
		try {
			IMFElement model = getCurrentGridRootModel();
			if (model == null) {
				return null;
			}
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(model);
			if (!(layoutSystem instanceof GridSystem)) {
				return null;
			}
			GridSystem gridSystem = (GridSystem) layoutSystem;

			GridSystem.ColumnCount columnCount;
			// && binds tighter than ||, so this tests for a master container, or for a toolbar
			// that is top level.
			if (model instanceof IMasterContainer
					|| model instanceof IToolbar
					&& ((IToolbar) model).isTopLevel()) {
				columnCount = gridSystem.readGridColumnCount(model);
			} else {
				IGrid grid = getCurrentGridRootEditPart().getGrid();
				columnCount = gridSystem.readCurrentColumnCount(grid);
			}
			IUILayoutSystem<?> uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystem
					.getName());
			int width = uiLayoutSystem.getColumnWidth(columnCount);
			int height = uiLayoutSystem.getRowHeight();
			Dimension dim = new Dimension(width, height);
			try {
				getGridGraphicalViewer().setProperty(SnapToGrid.PROPERTY_GRID_SPACING, dim);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
			return dim;
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return null;
	}

	/**
	 * Returns 0 when getCurrentCellDim gives null. Each call recomputes the size and resets the
	 * snap spacing.
	 */
	public int getCurrentColumnWidth() {
		Dimension dim = getCurrentCellDim();
		if (dim == null) {
			return 0;
		}
		return dim.width;
	}

	public int getCurrentRowHeight() {
		Dimension dim = getCurrentCellDim();
		if (dim == null) {
			return 0;
		}
		return dim.height;
	}
	
	/**
	 * Branches like getCurrentCellDim but uses the layoutSystem field. Returns 0 when there is no
	 * input page or no grid root.
	 */
	public final int getColumnCount() {
		if (layoutViewerEditorPart.getInputPage() == null) {
			return 0;
		}
		final IMFElement currentGridRootModel = getCurrentGridRootModel();
		if (currentGridRootModel == null) {
			return 0;
		}
		if (currentGridRootModel instanceof IMasterContainer
				|| currentGridRootModel instanceof IToolbar
				&& ((IToolbar) currentGridRootModel).isTopLevel()) {
			return layoutSystem.getGridColumnCount(currentGridRootModel);
		} else {
			GridSystem.ColumnCount columnCount = layoutSystem
					.readCurrentColumnCount(getCurrentGridRootEditPart().getGrid());
			return columnCount.count;
		}
	}

	/**
	 * Cached value. It is -1 before the first contents change or after a failed update, 0 when the
	 * root is not a grid or has no row list, and the number of rows otherwise.
	 */
	public int getRowCount() {
		return rowCount;
	}

	private void updateRowCount() {
		try {
			GridRootEditPart gridRootEditPart = getCurrentGridRootEditPart();
			IGrid grid = gridRootEditPart != null ? gridRootEditPart.getGrid() : null;
			rowCount = computeRowCount(grid);
		} catch (Throwable exception) {
			// A failed computation leaves -1 rather than a stale count.
			rowCount = INFINITVE_ROWS;
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Example: a grid with 4 rows gives 4; a master container gives 0.
	 */
	private static int computeRowCount(Object newModel) {
		if (!(newModel instanceof IGrid)) {
			return 0;
		}
		IGrid grid = (IGrid) newModel;
		List<IRow> rows = grid.getRowList();
		if (rows == null) {
			return 0;
		}
		return rows.size();
	}

	/**
	 * Only the grid layer and the printable layers are scaled. The handle layer is stored in
	 * fHandleLayer for the including-mode listener, and no highlight layer is created.
	 */
	public ScalableFreeformRootEditPart createRootEditPart() {
		return new MFScalableFreeformRootEditPart() {
			protected int getViewportAutoexposeThreshold() {
				return 45;
			}

			protected ScalableFreeformLayeredPane createScaledLayers() {
				ScalableFreeformLayeredPane layers = new ScalableFreeformLayeredPane();
				layers.add(createGridLayer(), GRID_LAYER);
				layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
				return layers;
			}

			protected GridLayer createGridLayer() {
				// The matrix layer gets the mode, the counts and the cell sizes through these
				// overrides, each of which delegates to this configuration's current values.
				GridLayer gridLayer = new GrSysMatrixViewLayer(this, getRowsSelectionManager()) {
					boolean isVerticalMode() {
						return GrSysViewPageConfiguration.this.isVerticalMode();
					}

					int getColumnCount() {
						return GrSysViewPageConfiguration.this.getColumnCount();
					}

					// A CELL-type grid shown horizontally reports zero rows to the layer; in
					// vertical mode the cached count is passed on.
					int getRowCount() {
						IMFElement model = getCurrentGridRootModel();
						if (!isVerticalMode() && model instanceof IGrid
								&& GridType.CELL == GridType.getType((IGrid) model)) {
							return 0;
						}
						return GrSysViewPageConfiguration.this.getRowCount();
					}

					public int getCurrentColumnWidth() {
						return GrSysViewPageConfiguration.this.getCurrentColumnWidth();
					}

					public int getCurrentRowHeight() {
						return GrSysViewPageConfiguration.this.getCurrentRowHeight();
					}
				};
				gridLayer.setForegroundColor(ColorConstants.black);
				return gridLayer;
			}

			protected MFScalableFreeformRootEditPart.IHandleLayer createHandleLayer() {
				fHandleLayer = new HandleLayer();
				return fHandleLayer;
			}

			@Override
			protected IHightlightLayer createHightlightLayer() {
				return null;
			}

		};
	}

	protected MFScrollingGraphicalViewer createScrollingGraphicalViewer() {

		// When nothing is selected and the viewer shows a CELL-type grid, reports the edit part of
		// that grid's core cell as the selection, so actions still see a target. Any failure, such
		// as a missing core cell or edit part, is logged and falls back to the normal selection.
		final MFSelectionManager selectionManager = new MFSelectionManager() {
			public ISelection getSelection() {
				try {
					if (selection.isEmpty()) {
						MFScrollingGraphicalViewer viewer = getGridGraphicalViewer();
						Preconditions.checkState(getViewer() == viewer);
						IMFElement model = getCurrentGridRootModel();
						if (model instanceof IGrid) {
							IGrid grid = (IGrid) model;
							if (GridType.CELL == GridType.getType(grid)) {
								ICell coreCell = GridType.getCoreCell(grid);
								Preconditions.checkNotNull(coreCell);
								Map<?, ?> editPartRegistry = viewer
										.getEditPartRegistry();
								EditPart coreCellEditPart = (EditPart) editPartRegistry
										.get(coreCell);
								Preconditions.checkNotNull(coreCellEditPart);
								return new StructuredSelection(coreCellEditPart);
							}
						}
					}
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
				return super.getSelection();
			}
		};

		// Both scroll bars start as always visible; the contents listener later hides the
		// horizontal one in vertical mode.
		MFScrollingGraphicalViewer viewer = new MFScrollingGraphicalViewer(computeGraficalViewerName(),
				"Primary Layer", null, getGridSpacing()) {
			protected void hookControl() {
				super.hookControl();
				getFigureCanvas().setHorizontalScrollBarVisibility(FigureCanvas.ALWAYS);
				getFigureCanvas().setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
			}

			// Records where a mouse press landed. Row and column are computed only for a GRID-type
			// root and a press on a cell without a grid, from the point in that cell figure's
			// coordinates; otherwise both stay -1.
			public void notifyButtonDown(int which, Point p) {
				grSysLocationInfo = null;
				GridRootEditPart gridRootEditPart = GrSysViewPageConfiguration.this.getCurrentGridRootEditPart();
				if (gridRootEditPart == null) {
					return;
				}
				IFigure figure = gridRootEditPart.getFigure();

				// Starting at -1 and adding one on a remainder gives ceil(x / width) - 1. Example
				// with width 100: x 250 gives -1 + 2 + 1 = 2, x 200 gives 1, and x 0 gives -1. A
				// zero width or height throws ArithmeticException, which is caught below and
				// leaves the index being computed, and any later one, at -1.
				int c = -1;
				int r = -1;
				try {
					int currentColumnWidth = GrSysViewPageConfiguration.this.getCurrentColumnWidth();
					int currentRowHeight = GrSysViewPageConfiguration.this.getCurrentRowHeight();

					if (GridType.GRID == gridRootEditPart.getGridType()) {
						EditPart foundEditPart = findObjectAt(p);
						if (foundEditPart instanceof AbstractCellEditPart) {
							AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) foundEditPart;
							if (CellEditPartType.CELL_WITHOUT_GRID == cellEditPart.type) {
								IFigure cellEditPartFigure = cellEditPart.getFigure();
								Point pt = p.getCopy();

								cellEditPartFigure.translateToRelative(pt);
								c += pt.x / currentColumnWidth;
								if (pt.x % currentColumnWidth > 0) {
									c++;
								}
								r += pt.y / currentRowHeight;
								if (pt.y % currentRowHeight > 0) {
									r++;
								}
							}
						}
					}
				} catch (Throwable exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
				Point newLocation = p.getCopy();
				Handle handle = findHandleAt(newLocation);
				// The inside test uses the press point in viewer coordinates, not the translated
				// copy used for row and column.
				boolean isInsideGrid = figure.getBounds().contains(newLocation);
				grSysLocationInfo = new GrSysLocationInfo(r, c, handle, isInsideGrid);
			}

			// Ignores the manager passed in and always installs the one above, so the
			// empty-selection rule stays in place.
			public void setSelectionManager(SelectionManager model) {
				super.setSelectionManager(selectionManager);
			}
		};
		return viewer;
	}

	public final GrSysLocationInfo getGrSysLocationInfo() {
		return grSysLocationInfo;
	}

	public EditPartFactory createGridGraphicalViewerEditPartFactory() {
		return new GrSysViewEditPartFactory(this);
	}

	/**
	 * Stacks the two location parts in a one-column composite without margins: GRAPH_GRID first,
	 * whose control creation must yield the grid viewer, then WEB_FULL_LOCATIONS below it. Only
	 * the grid viewer is returned.
	 */
	public MFScrollingGraphicalViewer createGraphicalViewer(Composite parent) {
		Composite newParent = new Composite(parent, SWT.NONE);
		newParent.setFont(newParent.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(newParent);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(newParent);
		GridContainerLocationsPart graphGridPart = getGridContainerLocationsPart(LocationsPartKey.GRAPH_GRID);
		graphGridPart.createControl(newParent);
		MFScrollingGraphicalViewer gridGraphicalViewer = Preconditions.checkNotNull(graphGridPart.getViewer());
		getGridContainerLocationsPart(LocationsPartKey.WEB_FULL_LOCATIONS).createControl(newParent);
		return gridGraphicalViewer;
	}

	/**
	 * Creates, in order, the master container panel with its link, the panel painted for toolbars,
	 * and the customization panel. Each fills the viewer area until updateExtraViewerPanels turns
	 * one of them on.
	 */
	protected Collection<Composite> getExtraViewerPanels(Composite viewerPanels) {
		List<Composite> extraPanels = Lists.newArrayList();
		masterContainerViewerPanel = new Composite(viewerPanels, SWT.NONE) {
			public String toString() {
				return super.toString() + " - "
						+ "MasterContainer Viewer Panel";
			}
		};
		extraPanels.add(masterContainerViewerPanel);
		masterContainerViewerPanel.setFont(masterContainerViewerPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
				.applyTo(masterContainerViewerPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).applyTo(masterContainerViewerPanel);
		masterContainerViewerPanel.setBackground(viewerPanels.getBackground());
		masterContainerViewerPanelLink = new Link(masterContainerViewerPanel, SWT.WRAP);
		masterContainerViewerPanelLink.setBackground(masterContainerViewerPanelLink.getParent().getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
				.applyTo(masterContainerViewerPanelLink);
		// For an anchor without href, SWT puts the anchor text in event.text. So this matches the
		// anchor set in updateExtraViewerPanels and opens the WEB_FULL_LOCATIONS part.
		masterContainerViewerPanelLink.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				try {
					if ("Locations Overview".equals(event.text)) {
						GridContainerLocationsPart webFullLocations = getGridContainerLocationsPart(LocationsPartKey.WEB_FULL_LOCATIONS);
						webFullLocations.ensureOpened();
					}
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		emptyVerticalRowsViewerPanel = new Composite(viewerPanels, SWT.NONE) {
			public String toString() {
				return super.toString() + " - "
						+ "Empty Vertical Rows Viewer Panel";
			}
		};
		extraPanels.add(emptyVerticalRowsViewerPanel);
		emptyVerticalRowsViewerPanel.setFont(emptyVerticalRowsViewerPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1)
				.applyTo(emptyVerticalRowsViewerPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0)
				.applyTo(emptyVerticalRowsViewerPanel);
		emptyVerticalRowsViewerPanel.setBackground(viewerPanels.getBackground());
		emptyVerticalRowsViewerPanel.addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				try {
					final Rectangle bounds = emptyVerticalRowsViewerPanel.getBounds();
					int margin = (bounds.width - 520) / 2;
					bounds.x = margin;
					bounds.width = 500;
					bounds.y = 0;
					bounds.height = bounds.height - 1;

					e.gc.setForeground(ColorConstants.black);
					e.gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
					e.gc.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y
							+ bounds.height);
					e.gc.drawText(
							"The toobar does not contain a main grid.\nSelect a Custom Location.",
							bounds.x + 12,
							bounds.y + 1);
				} catch (Exception exception) {
					Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				}
			}
		});

		// getExtraViewerPanels may run only once; a second call fails here.
		Preconditions.checkArgument(fCustomLocationReadyToBeCustomizedPart == null);
		fCustomLocationReadyToBeCustomizedPart = new CustomLocationReadyToBeCustomizedPart(this);
		// When the part reports a confirmed customization, runs the change as an undoable command
		// on the custom location; failures are logged.
		fCustomLocationReadyToBeCustomizedPart.addPartListener(new CustomLocationReadyToBeCustomizedPart.IPartListener() {
			public void perform(CustomLocationReadyToBeCustomizedPart.PerformEvent event) {
				try {
					_Command cmd = new _Command(
							event.customLocation,
							event.inheritedCustomLocation,
							GrSysViewPageConfiguration.this);
					MFEditorHelper.executeCommand(event.customLocation, cmd);
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							exception.getLocalizedMessage(),
							WRUIPlugin.getDefault().getBundle());
				}
			}

			// Sets the custom location's customizeContent attribute to true, recording the change
			// so that undo and redo can replay it. execute then selects the input page, and after
			// it the core cell of the location's single grid, in the outline. undo reverts the
			// change and selects the page and then the custom location. redo only replays the
			// change.
			final class _Command extends SelectionCommand {
				private final RedoUndoOperations operations = new RedoUndoOperations();
				private final GrSysViewPageConfiguration conf;

				private final ICustomLocationContainer page;

				private final ICustomLocation customLocation;

				private final ICustomLocation inheritedCustomLocation;

				public _Command(
						ICustomLocation customLocation,
						ICustomLocation inheritedCustomLocation,
						GrSysViewPageConfiguration conf) {
					// The command's root element is that of the container holding the custom
					// location.
					super("webml");
					this.customLocation = Preconditions.checkNotNull(customLocation);
					this.inheritedCustomLocation = Preconditions.checkNotNull(inheritedCustomLocation);
					page = customLocation.getParentCustomLocationContainer();
					setRootElement(page.getRootElement());
					this.conf = Preconditions.checkNotNull(conf);
				}

				public boolean canExecute() {
					return true;
				}

				public void execute() {
					Operations.changeAttributeValue(
							customLocation,
							"customizeContent",
							"true",
							operations,
							getRootElement());
					endOperationSession();

					IGrid grid = GridHelper.getSingleGrid(customLocation, false);
					ICell cell = GridType.getCoreCell(grid);

					SpecialPagePartsHelper.selectGridOutline(conf.layoutViewerEditorPart.getInputPage(),  
							conf.layoutViewerEditorPart);
					SpecialPagePartsHelper.selectGridOutline(cell, conf.layoutViewerEditorPart);
				}

				public final void undo() {
					operations.executeUndoOperations();
					endOperationSession();
					SpecialPagePartsHelper.selectGridOutline(conf.layoutViewerEditorPart.getInputPage(),  
							conf.layoutViewerEditorPart);
					SpecialPagePartsHelper.selectGridOutline(customLocation, conf.layoutViewerEditorPart);
				}

				public final void redo() {
					operations.executeRedoOperations();
					endOperationSession();
				}
			}
		});

		Composite composite = fCustomLocationReadyToBeCustomizedPart.createControl(viewerPanels);
		extraPanels.add(composite);

		return extraPanels;
	}

	/**
	 * Puts the pool tree and, below it, the preview panel into one left-hand column. The preview
	 * gets a height hint of 120 and is filled later by refreshPreviewPanel.
	 */
	protected PoolTreeViewer createTreeViewer(Composite parent) {
		Composite leftPanel = new Composite(parent, SWT.NONE);
		leftPanel.setFont(leftPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(leftPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(leftPanel);

		PoolTreeViewer poolTreeViewer = super.createTreeViewer(leftPanel);

		// below the pool: the main grid of the page with the grid shown in the viewer outlined
		previewPanel = new Composite(leftPanel, SWT.NONE);
		previewPanel.setFont(leftPanel.getFont());
		previewPanel.setBackground(leftPanel.getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(SWT.DEFAULT, 120).applyTo(previewPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).spacing(0, 0).margins(0, 0).applyTo(previewPanel);
		GrSysPagePreviewer.fillPreviewPanel(previewPanel);

		return poolTreeViewer;
	}

	/**
	 * On a new input page, refreshes the breadcrumb and each location part, each part in its own
	 * try so one failure does not skip the rest, and then queues page validation.
	 */
	protected void handleInputPageChanged(IGenericPanelLike page, boolean pageChanged, IStructuredSelection sel) {
		try {
			setBreadcrumbVisible(true);
			for (GridContainerLocationsPart locationPart : fLocationsParts) {
				try {
					locationPart.update();
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							"Cannot refresh grid preview panel",
							WRUIPlugin.getDefault().getBundle());
				}
			}
			checkCurrentPageValidation();
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot refresh grid preview panel", WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Chooses the panel that replaces the viewer; the first match wins. A grid whose parent is a
	 * custom location enabled for customization shows that part, a master container shows the link
	 * panel and a toolbar shows the painted panel. Anything else, null included, turns on panel
	 * index 0.
	 */
	private void updateExtraViewerPanels(Object newModel) {
		try {
			if (newModel instanceof IGrid
					&& fCustomLocationReadyToBeCustomizedPart != null
					&& !fCustomLocationReadyToBeCustomizedPart.isDisposed()) {
				IGrid grid = (IGrid) newModel;
				IMFElement parent = grid.getParentElement();
				if (parent instanceof ICustomLocation) {
					ICustomLocation customLocation = (ICustomLocation) parent;
					if (fCustomLocationReadyToBeCustomizedPart.isEnabled(customLocation)) {
						fCustomLocationReadyToBeCustomizedPart.setInput(customLocation);
						turnViewerPanel(fCustomLocationReadyToBeCustomizedPart.getControlPanel());
						return;
					}
				}
			}
			if (newModel instanceof IMasterContainer && masterContainerViewerPanel != null) {
				masterContainerViewerPanelLink
						.setText("The current page does not contain a main grid.\nSelect a Custom Location from the <a>Locations Overview</a> panel.");
				turnViewerPanel(masterContainerViewerPanel);
				return;
			}
			if (newModel instanceof IToolbar
					&& emptyVerticalRowsViewerPanel != null) {
				turnViewerPanel(emptyVerticalRowsViewerPanel);
				return;
			}

			turnViewerPanel(0);
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot refresh grid preview panel", WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Refreshes the preview and then each location part, each part in its own try.
	 */
	protected void hookRecomputed() {
		try {
			refreshPreviewPanel();
			for (GridContainerLocationsPart locationPart : fLocationsParts) {
				try {
					locationPart.update();
				} catch (Throwable exception) {
					Logs.logError(
							exception,
							"Cannot refresh views",
							WRUIPlugin.getDefault().getBundle());
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot refresh views", WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Gives the preview the page's main grid and the grid now in the viewer, either of which may
	 * be null. No grid helper is passed when there is no input page. Does nothing before the
	 * preview exists or after it is disposed.
	 */
	private void refreshPreviewPanel() {
		if (previewPanel == null || previewPanel.isDisposed()) {
			return;
		}
		try {
			IGenericPanelLike page = layoutViewerEditorPart.getInputPage();
			IGrid mainGrid = page instanceof IGridContainer ? GridHelper.getSingleGrid((IGridContainer) page, false) : null;
			GridRootEditPart gridRootEditPart = getCurrentGridRootEditPart();
			IGrid currentGrid = gridRootEditPart != null ? gridRootEditPart.getGrid() : null;
			GrSysPagePreviewer.refreshPreviewPanel(previewPanel, mainGrid, currentGrid,
					page != null ? layoutViewerEditorPart.getGridHelper() : null);
		} catch (Throwable exception) {
			Logs.logError(exception, "Cannot refresh grid preview panel", WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * The outline's tree viewer refreshes the breadcrumb each time its contents are replaced.
	 */
	public AbstractGridContentOutlinePage doCreateGridOutlinePage() {
		return new GrSysContentOutlinePage(
				this,
				new AbstractViewPageConfiguration.DefaultGridGraphTreeViewer() {
					public void setContents(Object contents) {
						super.setContents(contents);
						setBreadcrumbVisible(true);
					}
				},
				layoutViewerEditorPart.getWebProjectEditor());
	}

	protected void createOtherControls(Composite container) {
		for (SpecialPagePart<ISpecialPageInput> part : specialPageParts.values()) {
			part.createControl(container);
		}
	}

	/**
	 * Registers the grid actions and lists them for the context menu. Navigation and row actions
	 * go in the view group; surround, transform, restore and customize go in the refactor group;
	 * localization and help follow. The checks on the two navigation actions allow only one call.
	 * Those two actions and the customize action are kept for key handling and menu contribution.
	 */
	public void initCustomActions(ActionRegistry registry, WebProjectEditor webProjectEditor) {
		Preconditions.checkState(goIntoGridAction == null);
		goIntoGridAction = new GoIntoGridAction(webProjectEditor, this);
		configureAction(goIntoGridAction, "Go Into", null);
		registry.registerAction(goIntoGridAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(goIntoGridAction, GEFActionConstants.GROUP_VIEW, true, false, null));

		Preconditions.checkState(goUpGridAction == null);
		goUpGridAction = new GoUpGridAction(webProjectEditor, this);
		configureAction(goUpGridAction, "Go Up", null);
		registry.registerAction(goUpGridAction);
		getCustomActions()
				.add(new MFContextMenuActionInfo(goUpGridAction, GEFActionConstants.GROUP_VIEW, true, false, null));

		// The boolean picks the side: true inserts above and false below, matching the labels.
		AddRowsAction addRowsBeforeAction = new AddRowsAction(webProjectEditor, this, true);
		configureAction(addRowsBeforeAction, "Insert Row Above", WebMLImages.ADD_ROW_BEFORE.getDescriptor());
		registry.registerAction(addRowsBeforeAction);
		getCustomActions().add(new MFContextMenuActionInfo(addRowsBeforeAction, GEFActionConstants.GROUP_VIEW, true, false, null));

		AddRowsAction addRowsAfterAction = new AddRowsAction(webProjectEditor, this, false);
		configureAction(addRowsAfterAction, "Insert Row Below", WebMLImages.ADD_ROW_AFTER.getDescriptor());
		registry.registerAction(addRowsAfterAction);
		getCustomActions().add(new MFContextMenuActionInfo(addRowsAfterAction, GEFActionConstants.GROUP_VIEW, true, false, null));

		RemoveRowsAction removeRowsAction = new RemoveRowsAction(webProjectEditor, this);
		configureAction(removeRowsAction, "Remove Rows", WebMLImages.REMOVE_ROW.getDescriptor());
		registry.registerAction(removeRowsAction);
		getCustomActions().add(new MFContextMenuActionInfo(removeRowsAction, GEFActionConstants.GROUP_VIEW, true, false, null));

		IAction surroundingWithGridAction = new SurroundingWithGridAction(webProjectEditor, this);
		configureAction(surroundingWithGridAction, "Surround with Grid", null);
		registry.registerAction(surroundingWithGridAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(surroundingWithGridAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

		IAction surroundingWithCellAction = new SurroundingWithCellAction(webProjectEditor, this);
		configureAction(surroundingWithCellAction, "Surround with Cell", null);
		registry.registerAction(surroundingWithCellAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(surroundingWithCellAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

		IAction transformIntoGridAction = new TransformIntoGridAction(webProjectEditor, this);
		configureAction(transformIntoGridAction, "Transform into Grid", null);
		registry.registerAction(transformIntoGridAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(transformIntoGridAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

		IAction transformIntoComponentAction = new TransformIntoUnitAction(webProjectEditor, this);
		configureAction(transformIntoComponentAction, "Transform into Component(s)", null);
		registry.registerAction(transformIntoComponentAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(transformIntoComponentAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

		IAction restoreDefaultsTransformedIntoGridAction = new RestoreDefaultsTransformedIntoGridAction(webProjectEditor,
				this);
		configureAction(restoreDefaultsTransformedIntoGridAction, "Restore defaults", null);
		registry.registerAction(restoreDefaultsTransformedIntoGridAction);
		getCustomActions().add(
				new MFContextMenuActionInfo(restoreDefaultsTransformedIntoGridAction, "com.cyderex.mf.ui.group.refactor", true, true, null));

		setCustomizeContentAction = new SetCustomizeContentAction(webProjectEditor, this);
		configureAction(setCustomizeContentAction, CustomLocationClipboardHandler.CUSTOMIZE_CONTENT_PROPERTY.getLabel(), null);
		registry.registerAction(setCustomizeContentAction);
		getCustomActions().add(new MFContextMenuActionInfo(setCustomizeContentAction, "com.cyderex.mf.ui.group.refactor", true,
				false, null));

		LocalizeAction localizeAction = new LocalizeAction(webProjectEditor);
		configureAction(localizeAction, "Localize", WebMLImages.I18N.getDescriptor());
		registry.registerAction(localizeAction);
		getCustomActions().add(new MFContextMenuActionInfo(localizeAction, GEFActionConstants.GROUP_REST, true, true, null));

		ContextualHelpAction helpAction = new ContextualHelpAction(webProjectEditor);
		configureAction(helpAction, "Help", WebMLImages.CONTEXTUAL_HELP.getDescriptor());
		registry.registerAction(helpAction);
		getCustomActions().add(new MFContextMenuActionInfo(helpAction, "com.cyderex.mf.ui.group.help", true, true, null));
	}

	public void handleTreeDoubleClick() {
	}

	public IMFElement getFirstFreeLocation(IMFElement parent) {
		return null;
	}

	/**
	 * Accepts only a grid, a master container, a top-level toolbar, a custom location or null; any
	 * other result throws RuntimeException.
	 */
	protected Object computeGridGraphicalViewerContents(IGenericPanelLike page,
			boolean pageChanged, IStructuredSelection sel, Object currentContents) {

		Object obj = doComputeGridGraphicalViewerContents(
				page,
				pageChanged,
				sel,
				currentContents);

		if (obj instanceof IGrid) {
			return obj;
		} else if (obj instanceof IMasterContainer) {
			return obj;
		} else if (obj instanceof IToolbar
				&& ((IToolbar) obj).isTopLevel()) {
			return obj;
		} else if (obj instanceof ICustomLocation) {
			return obj;
		} else if (obj == null) {
			return obj;
		} else {
			throw new RuntimeException("Wrong result: " + obj);
		}
	}

	/**
	 * Returns the first selection entry that resolves to a grid, master container or top-level
	 * toolbar; only when none does is the input page used. Model elements are taken as they are,
	 * any other entry as an edit part's model. Grid owners are first replaced by their grid:
	 * content modules, top-level or content pages, and screens.
	 */
	private Object doComputeGridGraphicalViewerContents(IGenericPanelLike page, boolean pageChanged,
			IStructuredSelection sel, Object currentContents) {

		if (sel != null) {
			for (Object obj : sel.toArray()) {
				Object model;

				if (obj instanceof IMFElement) {
					model = obj;
				} else {
					model = ((EditPart) obj).getModel();
				}

				if (model instanceof IMFElement) {
					if (model instanceof IContentModuleDefinition) {
						model = ((IContentModuleDefinition) model).getGrid();
					} else if (model instanceof IGridContainer
							&& (model instanceof IPage
									&& ((IPage) model).isTopLevel() || model instanceof IPage
									&& ((IPage) model).isContentPage())) {
						model = ((IGridContainer) model).getGrid();
					} else if (model instanceof IScreen) {
						model = ((IScreen) model).getGrid();
					} else if (model instanceof ICell && ((ICell) model).getParentElement().getParentElement()
							.getParentElement() instanceof ICustomLocation) {
						IGrid parentGrid = (IGrid) ((ICell) model).getParentElement().getParentElement();
						model = parentGrid;
					} else if (model instanceof IMasterContainer
							|| model instanceof IToolbar
							&& ((IToolbar) model).isTopLevel()) {
						// Master containers and top-level toolbars are shown themselves and end
						// the walk at once.
						return model;
					}
					IGrid ancestorGrid = null;

					// With the flag set, the selected grid is shown directly, or the grid of a
					// selected panel or sub page. A cell of a CELL-type grid shows that grid, and
					// any other grid container shows its single grid.
					if (sel instanceof StructuredSelectionWithData
							&& Boolean.TRUE.equals(((StructuredSelectionWithData) sel)
									.getData(USE_THE_SELECTED_GRID_AS_INPUT))) {
						if (model instanceof IGrid) {
							ancestorGrid = (IGrid) model;
						} else if (model instanceof IPanel && model instanceof IGridContainer) {
							ancestorGrid = ((IGridContainer) model).getGrid();
						} else if (model instanceof ISubPage) {
							ancestorGrid = ((ISubPage) model).getGrid();
						} else if (model instanceof IGridContainer) {
							boolean done = false;
							// A cell inside a CELL-type grid uses that grid directly
							if (model instanceof ICell) {
								IGrid parentGrid = (IGrid) ((ICell) model).getParentElement()
										.getParentElement();
								if (GridType.CELL == GridType.getType(parentGrid)) {
									ancestorGrid = parentGrid;
									done = true;
								}
							}
							if (!done) {
								ancestorGrid = GridHelper.getSingleGrid((IGridContainer) model);
							}
						}
					} else {
						// Without the flag the nearest ancestor grid is shown. For a cell of a
						// CELL-type grid the search starts at that grid's parent, so the view
						// shows the grid one level up instead of the one-cell grid.
						if (model instanceof ICell) {
							ICell cell = (ICell) model;
							GridType parentGridType = GridType.getParentGridType(cell);
							if (parentGridType == GridType.CELL) {
								model = cell.getParentElement().getParentElement().getParentElement();
							}
						}
						ancestorGrid = GridHelper.getAncestorGrid((IMFElement) model);
					}
					if (ancestorGrid != null) {
						return ancestorGrid;
					}
				}
			}
		}
		// Falls back to the input page. Top-level and content pages, screens and content modules
		// show their grid. Master containers and top-level toolbars show themselves, and any other
		// page gives null.
		if (page instanceof IGridContainer
				&& ((page instanceof IPage && ((IPage) page).isTopLevel()) || (page instanceof IPage && ((IPage) page)
						.isContentPage())) || (page instanceof IScreen)) {
			return ((IGridContainer) page).getGrid();
		} else if (page instanceof IContentModuleDefinition) {
			return ((IContentModuleDefinition) page).getGrid();
		} else if (page instanceof IMasterContainer) {
			return page;
		} else if (page instanceof IToolbar
				&& ((IToolbar) page).isTopLevel()) {
			return page;
		} else {
			return null;
		}
	}

	/**
	 * Points the breadcrumb at what the viewer shows. A CELL-type grid is shown as its core cell,
	 * and with SKIP_MAIN_GRID set a main grid is shown as its panel-like or sub page parent. When
	 * there is no root model the input page is used. Does nothing before createHeaderControls has
	 * made the bar or after the bar is disposed.
	 */
	private final void setBreadcrumbVisible(boolean visible) {
		if (breadcrumb == null || breadcrumbBar == null || breadcrumbBar.isDisposed()) {
			return;
		}
		IGenericPanelLike page = layoutViewerEditorPart.getInputPage();
		IMFElement model = getCurrentGridRootModel();
		if (model instanceof IGrid && GridType.CELL == GridType.getType((IGrid) model)) {
			model = GridType.getCoreCell((IGrid) model);
		}
		if (GrSysViewPageBreadcrumb.SKIP_MAIN_GRID && model instanceof IGrid) {
			IMFElement p = ((IGrid) model).getParentElement();
			if (p instanceof IGenericPanelLike || p instanceof ISubPage) {
				model = p;
			}
		}
		breadcrumb
				.setVisible(visible, breadcrumbBar, page, model != null ? model : page);
	}

	/**
	 * The viewer's contents are cast to GridRootEditPart; returns null before the viewer exists.
	 */
	public final GridRootEditPart getCurrentGridRootEditPart() {
		if (getGridGraphicalViewer() == null) {
			return null;
		}
		return (GridRootEditPart) getGridGraphicalViewer().getContents();
	}

	public final IMFElement getCurrentGridRootModel() {
		GridRootEditPart gridRootEditPart = getCurrentGridRootEditPart();
		if (gridRootEditPart == null) {
			return null;
		}
		return gridRootEditPart.getModel();
	}

	protected void fillHeaderToolBar(ToolBarManager toolBarManager, ActionRegistry actionRegistry) {
		// The separator is added only when the up-grid action was found and added.
		if (addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.ide.ui.grid.actions.up_grid_action")) {
			toolBarManager.add(new Separator());
		}
		addToToolBarManager(actionRegistry, toolBarManager, GEFActionConstants.ZOOM_IN);
		addToToolBarManager(actionRegistry, toolBarManager, GEFActionConstants.ZOOM_OUT);
		addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.commons.mf.fit_in_window");
		addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.commons.mf.no_zoom");
		addToToolBarManager(actionRegistry, toolBarManager, "com.cyderex.commons.mf.autofit_in_window");
	}

	/**
	 * Creates the bar and shows it at once; earlier calls to setBreadcrumbVisible returned early
	 * because the bar did not exist yet.
	 */
	protected void createHeaderControls(Composite headerPanel) {
		breadcrumbBar = breadcrumb.createBreadcrumbBar(headerPanel);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(breadcrumbBar);
		setBreadcrumbVisible(true);
	}

	/**
	 * Passes the new selection to every location part, logging one part's failure without stopping
	 * the others.
	 */
	protected void handleSelectionChanged(SelectionChangedEvent event) {

		for (GridContainerLocationsPart locationPart : fLocationsParts) {
			try {
				locationPart.handleSelectionChanged(event.getSelection());
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Starts the search at the model's parent, so the model itself is not where the search begins.
	 * Returns null when the model is not an element or has no ancestor grid.
	 */
	protected IMFElement computeTargetUpGridAction(Object newModel) {
		if (newModel instanceof IMFElement) {
			IGrid upperGrid = GridHelper.getAncestorGrid(((IMFElement) newModel).getParentElement());
			if (upperGrid != null) {
				return upperGrid;
			}
		}
		return null;
	}

	/**
	 * A custom location tree edit part gives its node rather than a model element.
	 */
	public Object extractModel(EditPart firstEditPart) {
		if (firstEditPart instanceof GrSysCustomLocationTreeEditPart) {
			return ((GrSysCustomLocationTreeEditPart) firstEditPart).node;
		}
		return super.extractModel(firstEditPart);
	}

	public IGenericPanelLike getNewPage(Object model) {
		if (model instanceof GrSysCustomLocationNode) {
			// Custom location nodes keep the current input page
			return layoutViewerEditorPart.getInputPage();
		}
		return super.getNewPage(model);
	}

	protected GridTreeContentProvider createPoolTreeContentProvider(
			ComponentsProjectType componentsProjectType) {
		return new GrSysPoolTreeContentProvider(componentsProjectType);
	}

	/**
	 * Picks the special page shown in place of the default control. A found problem selects the
	 * invalid grid page. Otherwise a single selected edit part leads to a custom location page in
	 * two cases: it is a custom location tree edit part, or its model has a custom location among
	 * its ancestors before any panel-like element. That location's edit part is looked up in the
	 * content outline's registry.
	 */
	public Control getControl(IStructuredSelection sel, boolean problemFound) {
		SpecialPagePart<ISpecialPageInput> currentPagePart = null;

		if (problemFound) {
			SpecialPagePart<ISpecialPageInput> part = specialPageParts.get(Type.INVALID_GRID);

			if (part != null) {
				part.refresh(new InvalidGridPart.InvalidGridPageInput());
				currentPagePart = part;
			}
		}

		if (currentPagePart == null) {
			Object firstElement = sel != null ? sel.getFirstElement() : null;

			GrSysCustomLocationTreeEditPart customLocationEditPart = null;
			if (sel != null && sel.size() == 1 && firstElement instanceof EditPart) {
				EditPart parentCustomLocationEditPart = null;
				if (firstElement instanceof GrSysCustomLocationTreeEditPart) {
					customLocationEditPart = (GrSysCustomLocationTreeEditPart) firstElement;
				} else {
					Object model = ((EditPart) firstElement).getModel();
					if (!(model instanceof IMasterContainer)
							&& !(model instanceof IToolbar &&
							((IToolbar) model).isTopLevel())
							&& model instanceof IMFElement) {
						ICustomLocation parentCustomLocation = getAncestorCustomLocation((IMFElement) model);
						if (parentCustomLocation != null) {
							IContentOutlinePage gridOutlinePage = layoutViewerEditorPart.getContentOutlinePage();
							EditPartViewer outlineViewer = ((IAdaptable) gridOutlinePage)
									.getAdapter(EditPartViewer.class);
							Map<?, ?> editPartReg = outlineViewer.getEditPartRegistry();
							parentCustomLocationEditPart = (EditPart) editPartReg.get(parentCustomLocation);
						}
						if (parentCustomLocationEditPart instanceof GrSysCustomLocationTreeEditPart) {
							customLocationEditPart = (GrSysCustomLocationTreeEditPart) parentCustomLocationEditPart;
						}
					}
				}
			}

			if (customLocationEditPart != null) {
				GrSysCustomLocationNode node = customLocationEditPart.node;
				SpecialPagePart<ISpecialPageInput> part = getSpecialPartFor(node);
				if (part != null) {
					part.refresh(node);
					currentPagePart = part;
				}
			}
		}

		// Every other special page is cleared, so at most one page keeps its input; with no match
		// the superclass control is returned.
		for (SpecialPagePart<ISpecialPageInput> part : specialPageParts.values()) {
			if (currentPagePart != part) {
				part.clear();
			}
		}

		if (currentPagePart != null) {
			return currentPagePart.getControl();
		}

		return super.getControl(sel, problemFound);
	}

	/**
	 * Maps a node's group to a page type. Placed locally gives PLACED_LOCALLY only when the node
	 * status is null or OK. Not placed gives NOT_PLACED, and locations placed only in the master
	 * page or toolbar get no page. A non-OK status with code 1000 or 1001 gives null, and any
	 * other code throws IllegalStateException. An unknown group leaves the type null, which finds
	 * no entry.
	 */
	private SpecialPagePart<ISpecialPageInput> getSpecialPartFor(GrSysCustomLocationNode node) {
		Type type = null;
		switch (node.getOwnerGroup().type) {
		case PLACED_LOCALLY:
			IStatus status = node.getStatus();
			if (status != null && !status.isOK()) {
				int errorCode = status.getCode();
				switch (errorCode) {
				case 1000:
					return null;
				case 1001:
					return null;
				default:
					throw new IllegalStateException("Unexpected error code " + errorCode);
				}
			}
			type = Type.PLACED_LOCALLY;
			break;
		case NOT_PLACED:
			type = Type.NOT_PLACED;
			break;
		case PLACED_ONLY_IN_MASTER_PAGE:
		case PLACED_ONLY_IN_TOOLBAR:
			return null;
		default:
			break;
		}
		return specialPageParts.get(type);
	}

	/**
	 * Backspace goes up to the grid offered by the go-up action and keeps the old selection; Enter
	 * opens the grid offered by the go-into action. Both are skipped before initCustomActions has
	 * run. The key always goes on to the keyboard selection manager, whose answer is returned.
	 */
	public boolean handleKeyDown(KeyEvent e) {

		try {
			if (e.keyCode == SWT.BS) {

				IGrid grid = goUpGridAction != null ? goUpGridAction.getGrid() : null;
				if (grid != null) {
					GoUpGridAction.performAndPreserveOldSelection(grid, this);
				}

			} else if (e.keyCode == SWT.CR) {

				IGrid grid = goIntoGridAction != null ? goIntoGridAction.getGrid() : null;
				if (grid != null) {
					UpGridAction.perform(grid, getGraphEditor().getMultiEditor());
				}

			}
		}

		catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

		return SelectionByKeyboardManager.INSTANCE.handleKeyDown(e, getGridGraphicalViewer());
	}

	public void notifyMouseReleaseAt(int button, org.eclipse.swt.graphics.Point displayMouseLocation) {
		for (GridContainerLocationsPart locationPart : fLocationsParts) {
			try {
				locationPart.notifyMouseReleaseAt(button, displayMouseLocation);
			} catch (Throwable exception) {
				Logs.logError(
						exception,
						exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Every part is notified, and the first non-null cursor in fLocationsParts order wins.
	 */
	public Cursor notifyDragInProgressAt(Control ctrl, org.eclipse.swt.graphics.Point displayMouseLocation) {
		Cursor cursor = null;
		for (GridContainerLocationsPart locationPart : fLocationsParts) {
			try {
				Cursor c = locationPart.notifyDragInProgressAt(ctrl, displayMouseLocation);
				if (c != null && cursor == null) {
					cursor = c;
				}
			} catch (Throwable exception) {
				Logs.logError(
						exception,
						exception.getLocalizedMessage(),
						WRUIPlugin.getDefault().getBundle());
			}
		}
		return cursor;
	}

	/**
	 * No context menu while one of the two message panels replaces the viewer.
	 */
	@Override
	public boolean isAvailableContextMenu() {
		final Composite activeViewerPanel = getActiveViewerPanel();
		if (activeViewerPanel == emptyVerticalRowsViewerPanel
				|| activeViewerPanel == masterContainerViewerPanel) {
			return false;
		}
		return true;
	}

	/**
	 * Clipboard actions need both the superclass check and the grid paste command's ENABLED
	 * switch.
	 */
	@Override
	public boolean isEnabledClipboardActions() {
		if (!super.isEnabledClipboardActions()) {
			return false;
		}

		return AbstractGrSysPasteCommand.ENABLED;
	}

	@Override
	protected CutAction createCutAction(WebProjectEditor webProjectEditor) {
		return new GrSysCutAction(webProjectEditor, this);
	}

	@Override
	protected PasteAction createPasteAction(WebProjectEditor webProjectEditor) {
		return new GrSysPasteAction(webProjectEditor, this);
	}

	/**
	 * Validation is queued on the display thread and runs after the current event. When the input
	 * page uses a grid system and its validation is not READY, a warning is logged. It carries an
	 * exception holding the message and the command stack listed from the last entry to the first,
	 * with unlabeled commands shown as NO_LABEL. Example: three commands give the header
	 * Commands[3]: followed by entries 2, 1 and 0.
	 */
	private void checkCurrentPageValidation() {
		try {
			Displays.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						IGenericPanelLike page = layoutViewerEditorPart.getInputPage();
						ILayoutSystem gridSystem = LayoutSystemManager.INSTANCE
								.getCurrentLayoutSystem(page);
						if (gridSystem == null || !(gridSystem instanceof GridSystem)) {
							return;
						}
						PageValidation pageValidation = gridSystem.getPageValidation(layoutViewerEditorPart
								.getGridHelper(), true);
						boolean hasProblem = pageValidation != null &&
								pageValidation.type != PageValidationType.READY;
						if (hasProblem) {
							String msg = pageValidation + " for page "
									+ WebMLElementLabelProvider.INSTANCE.getText(page);
							Object[] commands = getCommandStack().getCommands();

							StringBuilder sb = new StringBuilder(
									"Commands[" + commands.length + "]:");
							for (int i = commands.length - 1; i >= 0; i--) {
								Command cmd = (Command) commands[i];
								sb.append("\n").append(
										Strings2.defaultIfEmpty(cmd.getLabel(), "NO_LABEL"))
										.append(" > ").append(cmd.toString());
							}

							String cmdsAsString = sb.toString();
							Logs.logWarning(
									new Exception(msg + "\n" + cmdsAsString),
									msg,
									WRUIPlugin.getDefault().getBundle());
						}
					} catch (Throwable exception) {
						Logs.logError(
								exception,
								exception.getLocalizedMessage(),
								WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		} catch (Throwable exception) {
			Logs.logError(
					exception,
					exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	public boolean canBePlacedIn(AbstractCellEditPart<?> cellEditPart, PlacingZone placingZone) {
		if ("".equals("x")) {
			System.out.println(cellEditPart.type + "   " + placingZone);
		}
		// Allowed drop zones per cell kind. The input core cell takes drops above, below or
		// inside. A cell without grid takes any zone, but inside only while it has no children. A
		// cell holding one grid takes any zone, and other kinds take none.
		if (CellEditPartType.INPUT_CORE_CELL == cellEditPart.type) {
			if (PlacingZone.DOWN == placingZone || PlacingZone.UP == placingZone
					|| PlacingZone.INSIDE == placingZone) {
				return true;
			}
			return false;
		} else if (CellEditPartType.CELL_WITHOUT_GRID == cellEditPart.type) {
			if (PlacingZone.INSIDE == placingZone) {
				return cellEditPart.getChildren().isEmpty();
			}
			return true;
		} else if (CellEditPartType.CELL_WITH_ONE_GRID == cellEditPart.type) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Climbs the parents until it finds a custom location. Reaching a panel-like element, or
	 * running out of parents, first gives null.
	 */
	private static ICustomLocation getAncestorCustomLocation(IMFElement elem) {
		while (elem != null) {
			if (elem instanceof ICustomLocation) {
				return (ICustomLocation) elem;
			} else if (elem instanceof IGenericPanelLike) {
				return null;
			}
			elem = elem.getParentElement();
		}
		return null;
	}

	/**
	 * After the standard menu is built, finds the location part under the mouse through the
	 * control data stored under the part class name. For a custom location part placed only in a
	 * toolbar, the customize action gets that part and every other menu item is removed. In every
	 * other case the customize action keeps no part and its item is removed.
	 */
	protected void contributeToMenu(IMenuManager menu, Point location) {
		super.contributeToMenu(menu, location);
		if (setCustomizeContentAction != null) {
			setCustomizeContentAction.setCustomLocationPart(null);
			Control control = Displays.getDisplay().getCursorControl();
			AbstractGridContainerLocationPart<?> part = control != null ? (AbstractGridContainerLocationPart<?>) control
					.getData(AbstractGridContainerLocationPart.class.getName()) : null;
			if (part instanceof AbstractCustomLocationPart) {
				final AbstractCustomLocationPart part2 = (AbstractCustomLocationPart) part;
				if (GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.PLACED_ONLY_IN_TOOLBAR == part2.fOwnerGroupType) {
					setCustomizeContentAction.setCustomLocationPart(part2);
					// NB: Keep only "Customize Content" action from the menu
					Set<IContributionItem> itemsToRemove = Sets.newHashSet();
					for (IContributionItem item : menu.getItems()) {
						if (!setCustomizeContentAction.getId().equals(item.getId())) {
							itemsToRemove.add(item);
						}
					}
					for (IContributionItem item : itemsToRemove) {
						menu.remove(item);
					}
					return;
				}
			}
			menu.remove(setCustomizeContentAction.getId());
		}
	}

	/**
	 * Immutable result of one mouse press; -1 for row or column means none was computed. toString
	 * is built once and cached. Example: GrSysLocationInfo(inside).[2;1].null when no handle was
	 * hit.
	 */
	public static final class GrSysLocationInfo {

		public final int rowIndex;

		public final int columnIndex;

		public final Handle handle;

		public final boolean isInsideGrid;

		private String asString;

		private GrSysLocationInfo(int rowIndex, int columnIndex, Handle handle, boolean isInsideGrid) {
			this.rowIndex = rowIndex;
			this.columnIndex = columnIndex;
			this.handle = handle;
			this.isInsideGrid = isInsideGrid;
		}

		public String toString() {
			if (asString == null) {
				asString = GrSysLocationInfo.class.getSimpleName() + "(" + (isInsideGrid ? "inside" : "outside")
						+ ").[" + rowIndex + ";" + columnIndex + "]." + handle;
			}
			return asString;
		}

	}

	/**
	 * Handle layer whose freeform extent never starts left of or above zero: a negative x or y is
	 * shifted to 0, keeping width and height. Example: an extent at (-20, 5) sized 100 by 50
	 * becomes (0, 5) sized 100 by 50.
	 */
	private static final class HandleLayer extends FreeformLayer implements
			MFScalableFreeformRootEditPart.IHandleLayer {

		@Override
		public org.eclipse.draw2d.geometry.Rectangle getFreeformExtent() {
			org.eclipse.draw2d.geometry.Rectangle rect = super.getFreeformExtent().getCopy();
			rect.translate(Math.max(-rect.x, 0), Math.max(-rect.y, 0));
			return rect;
		}

		@Override
		public String toString() {
			return super.toString() + " [" + "Handle Layer" + "]";
		}

	}

}
