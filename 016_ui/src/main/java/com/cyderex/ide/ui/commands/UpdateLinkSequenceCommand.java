/*
 * Replaces a link sequence's "links" attribute with a new id string, keeping the value read at
 * construction for undo; redo repeats execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILinkSequence;

public class UpdateLinkSequenceCommand extends AbstractMFCommand {
  private ILinkSequence seq;
  private String oldLinkIds, newLinkIds;

  public UpdateLinkSequenceCommand(String newLinkIds, ILinkSequence seq) {
    super(seq);
    setLabel("Change Flow Sequence");

    this.seq = seq;
    this.newLinkIds = newLinkIds;

    // Captured at construction, so undo restores this value even if the attribute changes before
    // execute runs.
    this.oldLinkIds = seq.valueOf("@links");
  }

  @Override
  public final void execute() {
    setAttribute(seq, "links", newLinkIds);
    endOperationSession();
  }

  @Override
  public final void undo() {
    setAttribute(seq, "links", oldLinkIds);
    endOperationSession();
  }

  @Override
  public final void redo() {
    execute();
  }
}
