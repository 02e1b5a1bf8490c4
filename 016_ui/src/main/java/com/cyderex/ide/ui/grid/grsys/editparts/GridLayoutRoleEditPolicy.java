package com.cyderex.ide.ui.grid.grsys.editparts;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/*
 * Installs cell creation policies on the children (except hidden custom
 * locations); it provides no create or move commands by itself.
 */
final class GridLayoutRoleEditPolicy extends LayoutEditPolicy {
  @Override
  protected EditPolicy createChildEditPolicy(EditPart child) {
    // Hidden custom locations get no child policy, so no cell can be created through them.
    if (child instanceof CustomLocationHiddenEditPart) {
      return null;
    }
    return new CreateChildCellEditPolicy();
  }

  @Override
  protected Command getCreateCommand(CreateRequest request) {
    // Returning null means this policy never executes creation requests.
    return null;
  }

  @Override
  protected Command getMoveChildrenCommand(Request request) {
    return null;
  }

}
