/*
 * Chain command whose connection step is a new error flow command on the same model id. The rest
 * of its behaviour is inherited.
 */
package com.cyderex.ide.ui.commands;

public final class AddErrorFlowWithOperationCommand extends
		AbstractChainContributorCommand {

	public AddErrorFlowWithOperationCommand(String modelId) {
		super(modelId);
	}

	@Override
	protected AbstractAddParameterFlowCommand<?,?,?> retrieveConnectionCommand() {
		return new AddErrorFlowCommand(getModelId());
	}
	
}
