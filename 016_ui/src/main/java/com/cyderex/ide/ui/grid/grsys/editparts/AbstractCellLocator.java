/*
 * Locator that moves a handle of type H relative to a reference figure, taken either from an edit
 * part's figure or given directly. Subclasses place the handle in relocateHandle.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

abstract class AbstractCellLocator<H extends AbstractHandle> implements Locator {

	final IFigure referenceFigure;

	public AbstractCellLocator( final GraphicalEditPart graphicalEditPart) {
		this( graphicalEditPart.getFigure());
	}

	public AbstractCellLocator( final IFigure referenceFigure) {
		super();
		this.referenceFigure = referenceFigure;
	}

	@Override
	public final void relocate( final IFigure target) {
		relocateHandle( (H) target);
	}

	abstract void relocateHandle( H handle);


}
