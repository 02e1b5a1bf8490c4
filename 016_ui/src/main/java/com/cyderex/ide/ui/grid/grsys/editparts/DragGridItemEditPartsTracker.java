/*
 * Drags grid items and reports the mouse to the view page configuration. While the drag runs, each
 * mouse position is converted to display coordinates and passed to the configuration, which can
 * supply a cursor. On release the position is passed on before the normal drop handling. Cell and
 * cell content figures stay out of the exclusion set, so they remain hit-testable during the drag.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;

final class DragGridItemEditPartsTracker extends DragEditPartsTracker {

	/**
	 * Cached exclusion figures, built on first use and cleared on deactivate so each drag builds
	 * its own.
	 */
	private List<Object> fExclusionSet;

	public DragGridItemEditPartsTracker(GridItemEditPart<?, ?> gridItemEditPart) {
		super(gridItemEditPart);
		this.setDisabledCursor(null);
	}
	
	protected GridItemEditPart<?, ?> getSourceEditPart() {
		return (GridItemEditPart<?, ?>) super.getSourceEditPart();
	}

	protected Cursor getDefaultCursor() {
		return SharedCursors.CURSOR_TREE_MOVE;
	}

	public void deactivate() {
		super.deactivate();
		fExclusionSet = null;
	}

	protected Collection<?> getExclusionSet() {
		if (fExclusionSet == null) {
			fExclusionSet = Lists.newArrayList();
			for (Iterator<?> iter = getOperationSet().iterator(); iter
					.hasNext();) {
				GraphicalEditPart editpart = (GraphicalEditPart) iter.next();
				// Cells and cell contents stay reachable as drop targets even while they are being
				// dragged.
				if (editpart instanceof AbstractCellEditPart<?>
						|| editpart instanceof AbstractCellContentEditPart<?, ?>) {
					continue;
				}
				fExclusionSet.add(editpart.getFigure());
			}

			LayerManager layerManager = (LayerManager) getCurrentViewer()
					.getEditPartRegistry().get(LayerManager.ID);
			if (layerManager != null) {
				// The connection layer is excluded too, so connections are never found as targets.
				fExclusionSet.add(layerManager
						.getLayer(LayerConstants.CONNECTION_LAYER));
			}
		}
		return fExclusionSet;
	}

	/**
	 * Never a move, so unless cloning is active the request is an add.
	 */
	protected boolean isMove() {
		return false;
	}

	protected boolean handleDragInProgress() {
		boolean handled = super.handleDragInProgress();

		try {
			Point loc = getCurrentInput().getMouseLocation().getCopy();
			GrSysViewPageConfiguration conf = getSourceEditPart()
					.getConfiguration();
			Control ctrl = conf.getGridGraphicalViewer().getControl();

			org.eclipse.swt.graphics.Point displayMouseLocation = ctrl
					.toDisplay(loc.x, loc.y);
			Cursor newCursor = conf.notifyDragInProgressAt(ctrl,
					displayMouseLocation);
			// The configuration may return null, which keeps the current cursor.
			if (newCursor != null) {
				setCursor(newCursor);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
		
		// Failures in the notification are logged and don't change the superclass result.
		return handled;
	}
	
	protected boolean handleButtonUp(int button) {
		try {
			Point loc = getCurrentInput().getMouseLocation().getCopy();
			GrSysViewPageConfiguration conf = getSourceEditPart()
					.getConfiguration();

			Control ctrl = conf.getGridGraphicalViewer().getControl();

			org.eclipse.swt.graphics.Point displayMouseLocation = ctrl
					.toDisplay(loc.x, loc.y);
			// Notified before super.handleButtonUp, so the configuration sees the release before
			// the drag ends.
			conf.notifyMouseReleaseAt(button, displayMouseLocation);

		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
		
		return super.handleButtonUp(button);
	}
}
