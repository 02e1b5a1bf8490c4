/*
 * Adds a success event through the shared action-event command; the one-argument constructor turns
 * boundary event auto-pinning on.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ISuccessEvent;

public final class AddSuccessEventCommand extends AbstractAddActionEventCommand<ISuccessEvent> {

  public AddSuccessEventCommand(final String modelId) {
    this(modelId, true);
  } 

  public AddSuccessEventCommand(final String modelId, boolean autoPinBoundaryEvents) {
    super(ISuccessEvent.class, modelId, autoPinBoundaryEvents);
  }

}
