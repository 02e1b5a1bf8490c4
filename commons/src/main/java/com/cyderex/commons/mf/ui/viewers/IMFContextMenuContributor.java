package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.draw2d.geometry.Point;

/**
 * Adds an editor's actions to its context menu when the menu is about to show.
 */
public interface IMFContextMenuContributor {

	/** location: where the menu was asked for, in the viewer's coordinates. */
	void contributeToMenu(IMenuManager menu, Point location);

	/** Whether the menu shows at all. */
	boolean isAvailableContextMenu();

	/** Whether action is shown for the current selection. */
	boolean isAvailableForCurrentSelection(IAction action);

	/** Whether the menu is built with the ordered groups of this contributor. */
	boolean useNewMode();
}
