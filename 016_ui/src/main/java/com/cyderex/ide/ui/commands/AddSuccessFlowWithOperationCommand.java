/*
 * Supplies the chain contributor base with a fresh AddSuccessFlowCommand, built on this command's
 * model id, as its connection command.
 */
package com.cyderex.ide.ui.commands;

public final class AddSuccessFlowWithOperationCommand extends AbstractChainContributorCommand {

  public AddSuccessFlowWithOperationCommand(String modelId) {
    super(modelId);    
  }

  @Override
  protected AbstractAddParameterFlowCommand<?, ?, ?> retrieveConnectionCommand() {    
    return new AddSuccessFlowCommand(getModelId());
  }
  
}
