package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A palette entry that runs an action when chosen (the action is the entry's tool property
 * {@value #ACTION_PROPERTY}); the default tool is active again afterwards.
 */
public class RunActionToolEntry extends ToolEntry {

	public static final String ACTION_PROPERTY = "action";

	public RunActionToolEntry(String label, ImageDescriptor icon) {
		super(label, label, icon, icon, RunActionTool.class);
	}

	/** The tool of the entry: runs the action as soon as it is activated. */
	public static class RunActionTool extends AbstractTool {

		private IAction action;

		@Override
		protected String getCommandName() {
			return "run action";
		}

		@Override
		protected void applyProperty(Object key, Object value) {
			if (ACTION_PROPERTY.equals(key)) {
				action = value instanceof IAction ? (IAction) value : null;
			} else {
				super.applyProperty(key, value);
			}
		}

		@Override
		public void activate() {
			super.activate();
			final IAction toRun = action;
			if (getDomain() != null) {
				getDomain().loadDefaultTool();
			}
			if (toRun != null && toRun.isEnabled()) {
				toRun.run();
			}
		}
	}
}
