/*
 * Builds an MF viewer's context menu each time GEF asks for it. The menu gets the standard GEF
 * groups plus four extra separators, then the registry's undo, redo, cut, copy, paste and delete
 * actions when enabled, then the custom actions in their groups, then what the contributor adds. A
 * contributor that reports no context menu leaves the menu empty. Sorting comes last, after the
 * contributor has run, so an AbstractContextMenuContributor reorders every action already placed
 * in the groups it has category providers for.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.actions.ClipboardManager;

import java.util.List;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The context menu of an MF viewer: the standard groups, undo/redo and clipboard actions of the
 * registry, the custom actions (in their groups) and what the contributor adds.
 */
public class MFContextMenuProvider extends ContextMenuProvider {

	private final ActionRegistry actionRegistry;

	private final List<MFContextMenuActionInfo> customActions;

	private final IMFContextMenuContributor contributor;

	private final ClipboardManager clipboardManager;

	public MFContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry,
			List<MFContextMenuActionInfo> customActions, IMFContextMenuContributor contributor,
			ClipboardManager clipboardManager) {
		super(viewer);
		this.actionRegistry = actionRegistry;
		this.customActions = customActions;
		this.contributor = contributor;
		this.clipboardManager = clipboardManager;
	}

	public ClipboardManager getClipboardManager() {
		return clipboardManager;
	}

	@Override
	public void buildContextMenu(IMenuManager menu) {
		// A null contributor still gets the full menu; only a contributor that refuses the menu
		// suppresses it.
		if (contributor != null && !contributor.isAvailableContextMenu()) {
			return;
		}
		GEFActionConstants.addStandardActionGroups(menu);
		// Separators are appended after the standard groups, so these groups appear below them in
		// this order.
		menu.add(new org.eclipse.jface.action.Separator("group.add"));
		menu.add(new org.eclipse.jface.action.Separator("com.cyderex.mf.ui.group.expand"));
		menu.add(new org.eclipse.jface.action.Separator("com.cyderex.mf.ui.group.developmentOps"));
		menu.add(new org.eclipse.jface.action.Separator("com.cyderex.mf.ui.group.breakpoint"));
		addRegistryAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
		addRegistryAction(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());
		addRegistryAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.CUT.getId());
		addRegistryAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.COPY.getId());
		addRegistryAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.PASTE.getId());
		addRegistryAction(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());
		if (customActions != null) {
			for (MFContextMenuActionInfo info : customActions) {
				// An action is shown when it is enabled, marked appendAlways, or when tests force
				// every action to show.
				if (info.isAppendAlways() || info.action.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED) {
					// A missing group is created at the end of the menu, so new groups appear in
					// the order of the first custom action that names each one.
					if (menu.find(info.groupId) == null) {
						menu.add(new org.eclipse.jface.action.Separator(info.groupId));
					}
					menu.appendToGroup(info.groupId, info.action);
				}
			}
		}
		if (contributor != null) {
			// the groups the contributors put their sub menus in, where no action of the editor made them
			for (String group : new String[] { "com.cyderex.mf.ui.group.externalOps", "com.cyderex.mf.ui.group.team" }) {
				// The two groups are created only when missing, so a contributor can append to
				// them without checking first.
				if (menu.find(group) == null) {
					menu.add(new org.eclipse.jface.action.Separator(group));
				}
			}
			// The cursor is read in display coordinates and converted into the viewer control's
			// coordinates. With no current display the origin is used, and it stays unconverted
			// when the viewer has no control.
			org.eclipse.swt.graphics.Point cursor = Display.getCurrent() != null ? Display.getCurrent().getCursorLocation()
					: new org.eclipse.swt.graphics.Point(0, 0);
			if (getViewer().getControl() != null) {
				cursor = getViewer().getControl().toControl(cursor);
			}
			contributor.contributeToMenu(menu, new org.eclipse.draw2d.geometry.Point(cursor.x, cursor.y));
			// Only this base class can reorder groups; other contributors keep the insertion
			// order.
			if (contributor instanceof AbstractContextMenuContributor) {
				((AbstractContextMenuContributor) contributor).sortGroups(menu);
			}
		}
	}

	private void addRegistryAction(IMenuManager menu, String group, String id) {
		IAction action = actionRegistry != null ? actionRegistry.getAction(id) : null;
		// Actions that are disabled or not registered are left out entirely instead of being shown
		// greyed.
		if (action != null && action.isEnabled()) {
			menu.appendToGroup(group, action);
		}
	}
}
