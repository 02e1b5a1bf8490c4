/*
 * Shared base for connector-adding commands that only forwards the model id to the connection
 * command.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.ConnectionCommand;

public abstract class AbstractAddWebMLConnectorCommand extends ConnectionCommand {

  public AbstractAddWebMLConnectorCommand(String modelId) {
    super(modelId);
  }
}
