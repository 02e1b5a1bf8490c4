package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IParameterFlow;

/**
 * A property item used to the display the target anchor element of a parameter
 * flow element.
 * 
 */
public final class TargetAnchorElementPropertyItem extends
		AnchorElementPropertyItem {

	public TargetAnchorElementPropertyItem(final int externalEditorsCount) {
		super("Target", externalEditorsCount);
	}

	/**
	 * The anchor is the flow's logical target element.
	 */
	@Override
	IMFElement computeAnchorElement(final IParameterFlow flow) {
		return flow.getTargetElementLogically();
	}
}
