/*
 * Special page part for a custom location that has not been placed yet. The message names the
 * location, and its "place" link calls SpecialPagePartsHelper.addCustomLocation with the
 * configuration and node.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;

final class NotPlacedCustomLocationPart extends AnchorLinkSpecialPagePart<GrSysCustomLocationNode> {
	
	private final static String ANCHOR_TEXT = "place";

	public NotPlacedCustomLocationPart(SpecialPagePartFactory.Type type, GrSysViewPageConfiguration conf) {
		super(type, conf);
		// Only the NOT_PLACED type is accepted.
		Preconditions.checkArgument(SpecialPagePartFactory.Type.NOT_PLACED == type);
	}

	@Override
	void anchorPressed(String el, GrSysCustomLocationNode node) throws Throwable {
		if (ANCHOR_TEXT.equals(el)) {
			SpecialPagePartsHelper.addCustomLocation(conf, node);
		} else {
			// Any link text other than "place" means the message and the constant are out of step.
			throw new IllegalStateException("Unexpected flow " + el);
		}
	}

	@Override
	String computeLinkText(GrSysCustomLocationNode locNode) {
		return String.format("You need to <a>%s</a> the '%s' Custom Location", ANCHOR_TEXT, locNode.name);
	}

	@Override
	void clear() {
	}
}
