/*
 * Keeps only the first layout:Grid child wherever an element or one of its descendants has more
 * than one, deleting the rest through a single DeleteCommand.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;

final class RemoveInvalidGridsFix extends AbstractWRFix {

  private static final long serialVersionUID = 6158911522374995274L;

  public RemoveInvalidGridsFix(String description) {
    super(description);
  }

  @Override
  protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
    List<IMFElement> invalidGrids = new ArrayList<IMFElement>();

    List<IMFElement> nodes = element.selectElements(".//*[count(layout:Grid) > 1]");
    // The descendant query excludes the element itself, so the element is checked separately.
    if (element.selectElements("layout:Grid").size() > 1) {
      nodes.add(element);
    }

    for (IMFElement node : nodes) {
      List<IMFElement> grids = node.selectElements("layout:Grid");
      if (!grids.isEmpty()) {
        // For example, grids [G1, G2, G3] keep G1 and queue G2 and G3 for deletion.
        grids.remove(0);
      }
      invalidGrids.addAll(grids);
    }

    // No command is added when nothing needs deleting.
    if (invalidGrids.isEmpty()) {
      return;
    }

    compoundCommand.add(new DeleteCommand(invalidGrids));
  }
}
