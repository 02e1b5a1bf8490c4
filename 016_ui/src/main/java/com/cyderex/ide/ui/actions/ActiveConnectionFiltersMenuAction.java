package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;

/**
 * Toolbar toggle that turns the connection filters of the diagram on or off; the button shows as
 * checked while they are on.
 */
public class ActiveConnectionFiltersMenuAction extends ToggleFilterMenuAction {

	public final static String ID = ActiveConnectionFiltersMenuAction.class.getName();

	public ActiveConnectionFiltersMenuAction(ITopToolBarContributor helper) {
		super(helper, "Activate/Deactivate Connection Filters");
		setId(ID);
	}

	@Override
	protected void doRun() {
		AlphaConnectionFilterManager filterManager = getFilterManager();
		filterManager.setActiveFilter(!filterManager.isActiveFilter());
	}

	@Override
	protected void updateButtonState() {
		AlphaConnectionFilterManager filterManager = getFilterManager();
		toggleButton(filterManager != null && filterManager.isActiveFilter());
	}
}
