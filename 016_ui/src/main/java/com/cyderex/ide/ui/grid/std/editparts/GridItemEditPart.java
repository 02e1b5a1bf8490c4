/*
 * Serves as the base for grid edit parts. It gets the grid helper by asking parent parts and
 * decides whether an element is owned by the current page or inherited as a ghost. Double-clicks
 * on ghost items go to the master container. It offers no connection anchors. update sets a valid
 * or invalid border and, when invalid, a tooltip naming the ancestor the element needs.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.grid.GridCustomLocation;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.ui.actions.GotoMasterContainerAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

abstract class GridItemEditPart extends AbstractGraphicalEditPart implements NodeEditPart, GridHelper.GridHelperProvider {

	/**
	 * Set once in the constructor; when false, performRequest ignores every request.
	 */
	private boolean enableDoubleClickHandler;

	public GridItemEditPart(boolean enableDoubleClickHandler) {
		super();
		this.enableDoubleClickHandler = enableDoubleClickHandler;
	}

	@Override
	public final void performRequest(Request request) {
		if (!enableDoubleClickHandler) {
			return;
		}
		// double-clicked request
		if (request.getType() == RequestConstants.REQ_OPEN) {
			boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();
			// handle only inherited items
			if (ghostFlag) {
				goToMasterContainer((IWebMLElement)getModel());
			}
		}
	}

	/**
	 * Returns false only when the element sits inside a custom location whose grid item is
	 * inherited. Non-WebML models or roots, elements with no custom location above them, and
	 * locations the helper doesn't know all count as owned by the page.
	 */
	protected final boolean belongToPage() {
		Object obj = getModel();
		Object rootObj = getViewer().getContents().getModel();
		if (obj instanceof IWebMLElement && rootObj instanceof IWebMLElement) {
			ICustomLocation loc = getOwnerCustomLocation((IMFElement) obj);
			if (loc == null) {
				return true;
			}
			GridCustomLocation gridLoc = (GridCustomLocation) getGridHelper().getGridItem(loc);
			if (gridLoc == null) {
				return true;
			}
			return !gridLoc.isInherited();
		} else {
			return true;
		}
	}

	/**
	 * Recurses up through parent elements. A panel, view, web model or null parent ends the search
	 * with null.
	 */
	private final ICustomLocation getOwnerCustomLocation(IMFElement elem) {
		if (elem == null) {
			return null;
		}
		if (elem instanceof ICustomLocation) {
			return (ICustomLocation) elem;
		}
		if (elem instanceof IGenericPanelLike || elem instanceof ICydeRexView || elem instanceof IWebModel) {
			return null;
		}
		return getOwnerCustomLocation(elem.getParentElement());
	}

	/**
	 * Goes to the Master Container.
	 */
	private final static void goToMasterContainer(IWebMLElement modelElement) {
		GotoMasterContainerAction action = new GotoMasterContainerAction(Workbenches.getActivePart(), modelElement);
		action.run();
	}

	@Override
	protected List<?> getModelChildren() {
		return getGridHelper().getChildren((IWebMLElement) getModel());
	}

	@Override
	public GridHelper getGridHelper() {
		// Delegates up the chain of GridItemEditPart parents and returns null once the parent is
		// not one.
		if (getParent() instanceof GridItemEditPart) {
			return ((GridItemEditPart) getParent()).getGridHelper();
		}
		return null;
	}

	@Override
	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		// All four anchor methods return null, so no connections attach to grid items.
		return null;
	}

	@Override
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return null;
	}

	@Override
	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return null;
	}

	@Override
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return null;
	}

	/**
	 * validHierarchy pairs an ok flag with the required ancestor. When the flag is false, the
	 * tooltip checks first for a top-level page, then a master container, and otherwise falls back
	 * to the element's label.
	 */
	protected void update(IFigure figure, Pair<Boolean, IMFElement> validHierarchy, Border validBorder, Border invalidBorder) {
		if (validHierarchy.first) {
			figure.setBorder(validBorder);
		} else {
			figure.setBorder(invalidBorder);
			String toolTipText = null;
			if (validHierarchy.second instanceof IPage && ((IPage) validHierarchy.second).isTopLevel()) {
				toolTipText = "Wrongly positioned: requires the top-level page as ancestor";
			} else if (validHierarchy.second instanceof IMasterContainer) {
				toolTipText = "Wrongly positioned: requires the master container as ancestor";
			} else {
				toolTipText = "Wrongly positioned: requires '" + WebMLElementLabelProvider.INSTANCE.getText(validHierarchy.second) + "' as ancestor";
			}
			IFigure invalidToolTip = new Label(toolTipText);
			invalidToolTip.setBorder(BorderProvider.getMarginBorder(2));
			figure.setToolTip(invalidToolTip);
		}
	}

}
