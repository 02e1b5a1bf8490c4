package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.action.IAction;
import org.eclipse.gef.KeyStroke;

/**
 * An action of an editor's context menus: its menu group, whether it shows in the graph and in
 * the outline tree, and its key (the GEF key stroke the viewer's key handler runs it on, and the
 * SWT accelerator shown in the menu).
 */
public class MFContextMenuActionInfo {

	public final IAction action;

	public final String groupId;

	public final boolean forGraph;

	public final boolean forTree;

	public final KeyStroke keyStroke;

	public final int accelerator;

	private boolean appendAlways;

	public MFContextMenuActionInfo(IAction action, String groupId, boolean forGraph, boolean forTree,
			KeyStroke keyStroke, int accelerator) {
		this.action = action;
		this.groupId = groupId;
		this.forGraph = forGraph;
		this.forTree = forTree;
		this.keyStroke = keyStroke;
		this.accelerator = accelerator;
		if (accelerator != 0 && action.getAccelerator() == 0) {
			action.setAccelerator(accelerator);
		}
	}

	/** An action whose key stroke (if any) is handled by the viewer's key handler only. */
	public MFContextMenuActionInfo(IAction action, String groupId, boolean forGraph, boolean forTree,
			KeyStroke keyStroke) {
		this(action, groupId, forGraph, forTree, keyStroke, 0);
	}

	public IAction getAction() {
		return action;
	}

	public String getGroupId() {
		return groupId;
	}

	public boolean isForGraph() {
		return forGraph;
	}

	public boolean isForTree() {
		return forTree;
	}

	/** Whether the action is put in the menu even when disabled. */
	public boolean isAppendAlways() {
		return appendAlways;
	}

	public void setAppendAlways(boolean appendAlways) {
		this.appendAlways = appendAlways;
	}

	/** Whether the key of the action is pressed: the stroke's natural key and modifiers. */
	public boolean matches(int keyCode, int stateMask) {
		return accelerator != 0 && accelerator == (keyCode | (stateMask & org.eclipse.swt.SWT.MODIFIER_MASK));
	}
}
