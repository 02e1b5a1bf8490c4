/*
 * Gives find-problems actions an entry point that takes a full-project flag; by default it ignores
 * the flag and just runs the action.
 */
package com.cyderex.ide.ui.actions;

import java.io.IOException;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractFindProblemsAction
    extends AbstractGenerateAction {

  public AbstractFindProblemsAction(IWorkbenchPart part) {
    super(part);
  }

  public void runImmediately(boolean checkFullProject) throws IOException {
    run();
  }
}
