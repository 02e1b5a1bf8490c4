/*
 * Special page part shown for a damaged layout, offering two links. One reapplies the page's
 * current layout system, and the other switches the page to the "standard" layout system.
 * anchorPressed matches the pressed link text against the same constants used to build the
 * message.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.properties.items.LayoutManagerPropertyItem;

final class InvalidGridPart extends AnchorLinkSpecialPagePart<InvalidGridPart.InvalidGridPageInput> {

	public final static class InvalidGridPageInput implements SpecialPagePart.ISpecialPageInput {
	}

	private final static String ANCHOR_TEXT_1 = "fix";
	/**
	 * Computed once at class load from the label of the "standard" layout system, so this link
	 * text follows that label.
	 */
	private final static String ANCHOR_TEXT_2 = String.format("set %s", LayoutSystemManager.INSTANCE.getLayoutSystemByName("standard").getLabel());

	public InvalidGridPart(SpecialPagePartFactory.Type type, GrSysViewPageConfiguration conf) {
		super(type, conf);
		// Only the INVALID_GRID type is accepted; any other type throws IllegalArgumentException.
		Preconditions.checkArgument(SpecialPagePartFactory.Type.INVALID_GRID == type);
	}

	@Override
	void anchorPressed(String el, InvalidGridPageInput node) throws Throwable {
		IGenericPanelLike page = conf.layoutViewerEditorPart.getInputPage();
		if (ANCHOR_TEXT_1.equals(el)) {
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page);
			// Reapplies the current layout system by name. Unlike the other link, the last
			// argument passed here is true.
			LayoutManagerPropertyItem.changeLayoutManager(layoutSystem.getName(), null, page, false, true);
		} else if (ANCHOR_TEXT_2.equals(el)) {
			LayoutManagerPropertyItem.changeLayoutManager("standard", null, page, false, false);
		} else {
			// Reached only if a link text matches neither constant, for example after
			// computeLinkText is edited without changing the constants.
			throw new IllegalStateException("Unexpected flow " + el);
		}
	}

	@Override
	String computeLinkText(InvalidGridPageInput node) {
		return String.format("The layout is damaged: you can <a>%s</a> it or <a>%s</a> layout manager", ANCHOR_TEXT_1, ANCHOR_TEXT_2);
	}

	@Override
	void clear() {
	}
}
