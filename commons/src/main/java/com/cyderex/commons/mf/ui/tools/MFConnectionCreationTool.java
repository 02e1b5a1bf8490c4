/*
 * Connection tool that prompts in the active editor's status line: the source prompt on
 * activation, the target prompt once a source is picked, and an empty message after deactivation.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.tools.ConnectionCreationTool;

/** The connection tool: one prompt while the source is chosen, another while the target is. */
public class MFConnectionCreationTool extends ConnectionCreationTool {

	private final String sourceMessage;

	private final String targetMessage;

	public MFConnectionCreationTool(String sourceMessage, String targetMessage) {
		this.sourceMessage = sourceMessage;
		this.targetMessage = targetMessage;
	}

	@Override
	public void activate() {
		super.activate();
		MFCreationTool.StatusMessages.show(sourceMessage);
	}

	@Override
	protected boolean handleCreateConnection() {
		boolean handled = super.handleCreateConnection();
		// The tool reaches this state only after the click that chose a source, so the prompt
		// switches at that point.
		if (isInState(STATE_CONNECTION_STARTED)) {
			MFCreationTool.StatusMessages.show(targetMessage);
		}
		return handled;
	}

	@Override
	public void deactivate() {
		MFCreationTool.StatusMessages.show(null);
		super.deactivate();
	}
}
