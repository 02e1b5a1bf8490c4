/*
 * Adds a set-context event through the shared event-adding command, with boundary events
 * auto-pinned unless the two-argument constructor turns that off.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ISetContextEvent;

public final class AddSetContextEventCommand extends AbstractAddEventCommand<ISetContextEvent> {

  public AddSetContextEventCommand(final String modelId) {
    this(modelId, true);
  } 

  public AddSetContextEventCommand(final String modelId, boolean autoPinBoundaryEvents) {
    super(ISetContextEvent.class, modelId, autoPinBoundaryEvents);
  }

  @Override
  protected boolean setDefaultName() {
    return false;
  }  
  
}
