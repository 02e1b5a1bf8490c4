/*
 * Base edit part for content inside a grid cell. Its parent must be a cell edit part, and its
 * figure is laid out in that parent with the constraint the cell computes for content.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.draw2d.IFigure;

public abstract class AbstractCellContentEditPart<M extends IWebMLElement, F extends IFigure> extends GridItemEditPart<M, F> {

	@Override
	public final AbstractCellEditPart<?> getParent() {
		return (AbstractCellEditPart<?>) super.getParent();
	}

	@Override
	protected final void refreshVisuals() {
		AbstractCellEditPart<?> parent = getParent();
		Object constraint = parent.computeContentCellConstraint(this);
		parent.setLayoutConstraint(this, getFigure(), constraint);
	}

}
