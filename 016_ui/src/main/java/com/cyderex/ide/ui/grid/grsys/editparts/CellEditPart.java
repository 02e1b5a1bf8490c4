/*
 * Supplies the edit part for a grid cell without a nested grid: a transparent rectangle whose
 * painting is handed back to the edit part, with the element placed in the cell as its only child.
 * Children come from the grid helper and are cut to the first one, so at most one content edit
 * part is created. A right-button press selects the viewer's contents before the normal marquee
 * handling runs.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.UnexecutableDeleteComponentEditPolicy;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.MarqueeDragTracker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.MouseEvent;

final class CellEditPart extends AbstractCellEditPart<CellEditPart.CellFigure> {

	static final class CellFigure extends RectangleFigure implements ICellFigure<CellEditPart> {

		private final CellEditPart fCellEditPart;

		/**
		 * The edit part is required and fixed, so paintFigure can always call back into it.
		 */
		private CellFigure(CellEditPart cellEditPart) {
			this.fCellEditPart = cellEditPart;
			Preconditions.checkNotNull(this.fCellEditPart);
			setOpaque(false);
			setLayoutManager(new XYLayout());
		}

		public final CellEditPart getCellEditPart() {
			return fCellEditPart;
		}

		public int getGraphPadding() {
			// Content figures shrink their box by this many pixels on each side.
			return 4;
		}

		@Override
		public void paintFigure(Graphics graphics) {
			// Does not call super, so RectangleFigure's own fill and outline are skipped and
			// paintBackground draws everything.
			fCellEditPart.paintBackground(graphics, this);
		}
	}

	public CellEditPart(GrSysViewPageConfiguration configuration) {
		super(CellEditPartType.CELL_WITHOUT_GRID, configuration);
	}
	
	@Override
	public DragTracker getDragTracker(Request request) {
		return new MarqueeDragTracker() {
			@Override
			public void mouseDown(MouseEvent me, EditPartViewer viewer) {
				// Button 3 is the right mouse button; the selection is made before super.mouseDown
				// handles the press.
				if (me.button == 3) {
					EditPart contents = viewer.getContents();
					viewer.setSelection(new StructuredSelection(contents));
				}
				super.mouseDown(me, viewer);
			}
		};
	}

	@Override
	EditPolicy createComponentRoleEditPolicy() {
		return new UnexecutableDeleteComponentEditPolicy();
	}

	@Override
	protected List<IWebMLElement> getModelChildren() {
		ICell cell = getModelCell();
		List<? extends IWebMLElement> modelChildren = getGridHelper().getChildren(cell);
		// Any child after the first is logged and dropped, keeping one child per cell; an empty
		// list passes through unchanged.
		if (modelChildren.size() > 1) {
			Logs.logWarning("Too many children for " + cell, WRUIPlugin.getDefault().getBundle());
			IWebMLElement first = modelChildren.get(0);
			modelChildren = Lists.newArrayList(first);
		}
		return Collections.unmodifiableList(modelChildren);
	}

	@Override
	protected CellFigure doCreateFigure() {
		return new CellFigure(this);
	}
}
