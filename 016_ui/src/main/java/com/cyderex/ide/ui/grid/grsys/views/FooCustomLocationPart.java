/*
 * A custom-location part accepted only for the NOT_PLACED group, which the constructor checks. It
 * paints its preview as a flat light-gray box, turns off the key-down listener and offers no
 * element to select. Its command wraps the one built by the superclass, resolving the target grid
 * container only when executed and forwarding redo and undo to that inner command. On a mouse down
 * over a cell, it selects the grid outline and then that cell's edit part in the grid viewer.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/*
 * Part for a custom location of the "not placed" group: the command that
 * places it is created only on execution, against the target grid container.
 */
final class FooCustomLocationPart extends AbstractCustomLocationPart {

  private static final Color BG_COLOR = new Color(null, 242, 242, 242);

  FooCustomLocationPart(GrSysCustomLocationNode customLocationNode,
      GridContainerLocationsPart locationsPart) {
    super(customLocationNode, locationsPart);
    Preconditions.checkArgument(GrSysCustomLocationNode.GrSysCustomLocationsGroup.Type.NOT_PLACED == this.fOwnerGroupType);
  }

  protected void paintPreviewPanel(GC gc, Rectangle previewPanelBounds) {
    gc.setBackground(BG_COLOR);
    gc.fillRectangle(previewPanelBounds.x, previewPanelBounds.y,
      previewPanelBounds.width, previewPanelBounds.height);
  }

  protected boolean isEnabledKeyDownListener() {
    return false;
  }

  @Override
  public Command createCommand(final Collection<GraphicalEditPart> selectedParts,
      final IGridContainer gridContainer) {

    // The selection is copied into a set when the command is created, so later changes to the
    // caller's collection do not reach the command, and duplicates collapse.
    final Collection<GraphicalEditPart> fSelectedParts =
        Collections.unmodifiableCollection(Sets.newHashSet(selectedParts));

    return new Command() {
      // Stays null until execute builds it; redo and undo do nothing while it is null, for
      // instance when no target container was found.
      private Command realCommand = null;

      @Override
      public boolean canExecute() {
        return true; // we should be able to check if the Command can be executed
      }

      @Override
      public void execute() {
        IGridContainer gridContainer = provideTargetGridContainer();
        if (gridContainer == null) {
          Logs.logError("Missing grid container", WRUIPlugin.getDefault()
              .getBundle());
          return;
        }
        // The superclass builds the real command against the container resolved at this moment; if
        // it returns null, nothing runs.
        this.realCommand =  FooCustomLocationPart.super.createCommand(
          fSelectedParts, gridContainer);
        if (this.realCommand != null)
          this.realCommand.execute();
      }

      @Override
      public void redo() {
        if (this.realCommand != null)
          this.realCommand.redo();
      }

      @Override
      public void undo() {
        if (this.realCommand != null)
          this.realCommand.undo();
      }
    };
  }

  @Override
  public ICell getElementToSelect() {
    return null;
  }

  protected void doPerformMouseDown(ICell newCoreCell) {
    if (newCoreCell != null) {
      try {
        SpecialPagePartsHelper.selectGridOutline(newCoreCell,
          this.fLocationsPart.conf.layoutViewerEditorPart);

        // The selection is cleared before the new edit part is selected, and any error in updating
        // the outline or the selection is logged rather than thrown.
        this.fLocationsPart.conf.getGridGraphicalViewer().setSelection(
          StructuredSelection.EMPTY);
        GraphicalEditPart editPart = (GraphicalEditPart) this.fLocationsPart.conf
            .getGridGraphicalViewer().getEditPartRegistry().get(newCoreCell);
        this.fLocationsPart.conf.getGridGraphicalViewer().setSelection(
          new StructuredSelection(editPart));
      } catch (Throwable t) {
        Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault()
            .getBundle());
      }
    }
  }

}
