/*
 * Nudges the two ends of a parameter flow so the line between them runs straight, working on the
 * owning formatter's Node objects through getNode. updateLinkSourceTargetCoordinates picks a
 * strategy: when exactly one end is an operation that operation is moved, ends in the same
 * container are aligned and then spaced apart, and ends in nested containers are aligned through
 * absolute positions. Only offsets smaller than AXIS_THRESHOLD are closed.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;

class LinkProcessor {

	private static final int AXIS_THRESHOLD = 50;
	private AbstractElementFormatter formatter;

	public LinkProcessor(AbstractElementFormatter formatter) {
	    this.formatter = formatter;
    }

	public void updateLinkSourceTargetCoordinates(IParameterFlow flow) {
	    IMFElement sourceElement = flow.getParentElement();
	    IMFElement targetElement = flow.getTargetElement();
	    if (sourceElement instanceof IOperation && !(targetElement instanceof IOperation)) {
	    	updateOperationUnitCoordinates((IOperation) sourceElement, targetElement, false);
    	}
    	else if (targetElement instanceof IOperation && !(sourceElement instanceof IOperation)) {
    		// When the operation is the target, any axis on which it already lines up with the
    		// source is locked afterwards.
    		updateOperationUnitCoordinates((IOperation) targetElement, sourceElement, true);
    	}
	    else if (haveSameParentContainer(sourceElement, targetElement)) {
		    updateRelativeCoordinates(sourceElement, targetElement);
	    }
	    else {
	    	updateAbsoluteCoordinates(sourceElement, targetElement);
	    }
    }

	private void updateRelativeCoordinates(IMFElement sourceElement, IMFElement targetElement) {
	    Node source = formatter.getNode(sourceElement);
		Node target = formatter.getNode(targetElement);
	    int xGap = Math.abs(source.x - target.x);
	    int yGap = Math.abs(source.y - target.y);

		// Only one axis is snapped, x taking priority, and the target moves unless its axis is
		// fixed, in which case the source moves.
		if (xGap > 0 && xGap < AXIS_THRESHOLD) { // align x's
			if (target.canChangeX())
				target.x = source.x;
			else if (source.canChangeX())
				source.x = target.x;
		}
		else if (yGap > 0 && yGap < AXIS_THRESHOLD) { // align y's
			if (target.canChangeY())
				target.y = source.y;
			else if (source.canChangeY())
				source.y = target.y;
		}

	    // recompute x and y on changes
		xGap = Math.abs(source.x - target.x);
		yGap = Math.abs(source.y - target.y);
		// After aligning, ends stacked in one column are pushed apart: with heights 40 and 40 and
		// a gap of 25 the limit is 50, so deltaY is 20 + 20 - 25 + 20 = 35, leaving a gap of 60.
		if (xGap == 0 && yGap > 0 && yGap < source.height / 2 + target.height / 2 + 10) { // y's too near
			int deltaY = source.height / 2 + target.height / 2 - yGap + 20;
			if (target.canChangeY())
				target.y += target.y <= source.y ? -deltaY : deltaY;
			else if (source.canChangeY())
				source.y += target.y <= source.y ? deltaY : -deltaY;
		}
		else if ((yGap == 0 && xGap > 0 && xGap < source.width / 2 + target.width / 2 + 10)
		        || (xGap == 0 && yGap == 0)) { // x's too near
			// Ends in one row that are too close, or that sit on the same point, are spread
			// horizontally the same way; a target left of or level with the source moves further
			// left.
			int deltaX = source.width / 2 + target.width / 2 - xGap + 20;
			if (target.canChangeX())
				target.x += target.x <= source.x ? -deltaX : deltaX;
			else if (source.canChangeX())
				source.x += target.x <= source.x ? deltaX : -deltaX;
		}
    }

	private void updateOperationUnitCoordinates(IOperation opUnitElement, IMFElement element, boolean lockXY) {
		Node unit = formatter.getNode(opUnitElement);
		Node node = formatter.getNode(element);
		int x1 = unit.getAbsoluteX() + unit.getDeltaX();
		int y1 = unit.getAbsoluteY() + unit.getDeltaY();
		int x2 = node.getAbsoluteX() + node.getDeltaX();
		int y2 = node.getAbsoluteY() + node.getDeltaY();
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		if (deltaX != 0 && Math.abs(deltaX) < AXIS_THRESHOLD) {
			// The move is taken only if the operation's left edge stays at 5 or more; for width 60
			// the new x must be at least 35.
			if (unit.canChangeX() && unit.x + deltaX >= unit.width / 2 + 5)
				unit.x += deltaX;
		}
		else if (deltaY != 0 && Math.abs(deltaY) < AXIS_THRESHOLD) {
			if (unit.canChangeY() && unit.y + deltaY >= unit.height / 2 + 5)
				unit.y += deltaY;
		}
		if(lockXY) {
			if(deltaX == 0)
				unit.lockX();
			if(deltaY == 0)
				unit.lockY();
		}
    }

	private void updateAbsoluteCoordinates(IMFElement sourceElement, IMFElement targetElemen) {
		// If the target lies inside the source's container the two are swapped, and if neither is
		// nested in the other's container nothing is done, so the element in the outer container
		// always ends up as target and is the one moved.
		if(targetElemen.selectElements("ancestor::*").contains(getParentContainer(sourceElement))) {
			IMFElement temp = sourceElement;
			sourceElement = targetElemen;
			targetElemen = temp;
		}
		else if(!sourceElement.selectElements("ancestor::*").contains(getParentContainer(targetElemen))) {
			return;
		}
	    Node source = formatter.getNode(sourceElement);
		Node target = formatter.getNode(targetElemen);
		int x1 = source.getAbsoluteX() + source.getDeltaX();
		int y1 = source.getAbsoluteY() + source.getDeltaY();
		int x2 = target.getAbsoluteX() + target.getDeltaX();
		int y2 = target.getAbsoluteY() + target.getDeltaY();
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		if (deltaX != 0 && Math.abs(deltaX) < AXIS_THRESHOLD) {
			if (target.canChangeX() && target.x - deltaX >= target.width / 2 + 5)
				target.x -= deltaX;
		}
		else if (deltaY != 0 && Math.abs(deltaY) < AXIS_THRESHOLD) {
			if (target.canChangeY() && target.y - deltaY >= target.height / 2 + 5)
				target.y -= deltaY;
		}
    }

	private static boolean haveSameParentContainer(IMFElement sourceElement, IMFElement targetElement) {
		if (getParentContainer(sourceElement) == getParentContainer(targetElement))
			return true;
		return false;
	}

	private static IMFElement getParentContainer(IMFElement element) {
		// For a plugin component the container is its grandparent rather than its direct parent.
		if (element instanceof IPluginComponent)
			return element.getParentElement().getParentElement();
		return element.getParentElement();
	}

}
