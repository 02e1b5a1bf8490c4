package com.cyderex.commons.mf.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/** Runs the action of a top tool bar button from the palette (its entry shows the button's current icon). */
public class ToolBarPaletteAction extends Action {

	/** What the palette shows for a tool bar button: the action, its text and (overridable) icon. */
	public static class ToolBarPaletteActionInfo {
		public final IAction action;

		public ToolBarPaletteActionInfo(IAction action) {
			this.action = action;
		}

		public String getText() {
			return action.getText() != null ? action.getText() : action.getToolTipText();
		}

		public ImageDescriptor getImageDescriptor() {
			return action.getImageDescriptor();
		}
	}

	private final ToolBarPaletteActionInfo info;

	public ToolBarPaletteAction(ToolBarPaletteActionInfo info) {
		super(info.getText());
		this.info = info;
		setToolTipText(info.action.getToolTipText());
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return info.getImageDescriptor();
	}

	@Override
	public boolean isEnabled() {
		return info.action.isEnabled();
	}

	@Override
	public void run() {
		info.action.run();
	}
}
