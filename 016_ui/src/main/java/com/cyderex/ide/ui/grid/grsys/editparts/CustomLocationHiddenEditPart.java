/*
 * Gives a custom location an edit part whose empty figure takes no space. It has no children, lays
 * its figure out at a zero-size rectangle at the origin, and deletes through
 * DeleteCustomLocationEditPolicy.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.ICustomLocation;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;

final class CustomLocationHiddenEditPart
		extends
		GridItemEditPart<ICustomLocation, CustomLocationHiddenEditPart._Figure> {

	static final class _Figure extends Figure {
		public _Figure() {

		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new DeleteCustomLocationEditPolicy());
	}

	@Override
	_Figure doCreateFigure() {
		return new _Figure();
	}

	@Override
	public final void setModel(Object model) {
		// Any model that is not a custom location, null included, is rejected before it is stored.
		Preconditions.checkArgument(model instanceof ICustomLocation);
		super.setModel(model);
	}

	@Override
	protected final List<?> getModelChildren() {
		return Collections.emptyList();
	}

	@Override
	public final GridRootEditPart getParent() {
		return (GridRootEditPart) super.getParent();
	}

	@Override
	protected final void refreshVisuals() {
		Rectangle constraint = new Rectangle(0, 0, 0, 0);
		getParent().setLayoutConstraint(this, getFigure(), constraint);
	}
}
