/*
 * Runs a customizable content location change as one undoable compound command on the page that
 * owns the bound custom location part. The first child is a ProvideTempCustomLocationCommand for
 * the part's not-placed name. The second child replaces any leftover location of that name with a
 * new one flagged customizeContent and selects its core cell in the layout viewer. That second
 * command logs its model edits in a RedoUndoOperations list that undo and redo replay, and undo
 * restores the selection captured when the action ran.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.operations.CustomLocationClipboardHandler;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.ProvideTempCustomLocationCommand;
import com.cyderex.ide.ui.grid.grsys.commands.SpecialPagePartsHelper;
import com.cyderex.ide.ui.grid.grsys.views.AbstractCustomLocationPart;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action responsible to set or revert a customizable content location.
 */
public final class SetCustomizeContentAction extends GrSysSelectionAction
{
   /**
    * Supplies the owner page and the location name; doRun dereferences it, so
    * setCustomLocationPart must be called before the action runs.
    */
   private AbstractCustomLocationPart fCustomLocationPart;

   public SetCustomizeContentAction(IWorkbenchPart part, GrSysViewPageConfiguration conf)
   {
      super(part, conf);
   }

   public void setCustomLocationPart(AbstractCustomLocationPart customLocationPart)
   {
      this.fCustomLocationPart = customLocationPart;
   }

   /**
    * Enablement does not depend on the selection or on whether a part has been set.
    */
   @Override
   protected final boolean calculateEnabled()
   {
      return true;
   }

   @Override
   public void doRun()
   {
      try
      {
         // The owner page is cast, so it must implement ICustomLocationContainer; otherwise the
         // ClassCastException is caught and logged below.
         ICustomLocationContainer customLocationContainer = (ICustomLocationContainer) fCustomLocationPart.getOwnerPage();
         String customLocationName = fCustomLocationPart.getNotPlacedCustomLocationName();
         CompoundCommand cc = new CompoundCommand();
         cc.setLabel("Set " + CustomLocationClipboardHandler.CUSTOMIZE_CONTENT_PROPERTY.getLabel());
         // Added first so that it executes before the command below, which looks up this same name
         // in the page.
         cc.add(new ProvideTempCustomLocationCommand(customLocationContainer, customLocationName));
         // Captured before the compound runs and changes the selection, so that undo can reselect
         // it; it may be null.
         IMFElement oldSelection = SelectionHelper.<IMFElement> getModelElement(getSelection(), true);
         cc.add(new SetCustomizeContentCommand(customLocationName, customLocationContainer, this.conf, oldSelection));
         MFEditorHelper.executeCommand(customLocationContainer, cc);
      }
      catch (Throwable exception)
      {
         // Any failure while building or executing the commands is only logged to the plugin
         // bundle and is not rethrown.
         Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
      }
   }

   private static final class SetCustomizeContentCommand extends SelectionCommand
   {
      /**
       * Records the removals and additions made in execute; undo and redo replay this log instead
       * of repeating the lookups.
       */
      private final RedoUndoOperations operations = new RedoUndoOperations();
      private final GrSysViewPageConfiguration conf;
      private final ICustomLocationContainer page;
      private final String customLocationName;
      private final IMFElement oldSelection;

      public SetCustomizeContentCommand(String customLocationName, ICustomLocationContainer page,
            GrSysViewPageConfiguration conf, IMFElement oldSelection)
      {
         super("webml");
         this.customLocationName = customLocationName;
         this.page = page;
         setRootElement(page.getRootElement());
         // conf is required because it provides the layout viewer editor part used for selection.
         this.conf = Preconditions.checkNotNull(conf);
         this.oldSelection = oldSelection;
      }

      @Override
      public boolean canExecute()
      {
         return true;
      }

      @Override
      public void execute()
      {
         // The name is embedded in a quoted query on the name attribute; the result is null when
         // no such location exists.
         ICustomLocation oldCustomLocation = (ICustomLocation) page
               .selectSingleElement("layout:CustomLocation[string(@name) = '" + this.customLocationName + "']");
         if (oldCustomLocation != null)
         {
            // An existing location is replaced only when GridType reports it as useless; otherwise
            // an error is logged and nothing is changed or recorded.
            if (!GridType.isUselessCustomLocation(oldCustomLocation))
            {
               Logs.logError("Unexpected state", WRUIPlugin.getDefault().getBundle());
               return;
            }
            // The removal is recorded in the operations log so that undo can put the old location
            // back.
            Operations.removeNode(oldCustomLocation, this.operations, this.getRootElement());
         }
         ICustomLocation newCustomLocation = GridSystemFixerHelper.createNewCustomLocation(this.customLocationName,
               this.page);
         ((MFElement) newCustomLocation).setAttribute("customizeContent", "true");
         Operations.addNode(newCustomLocation, this.page, null, false, this.operations, this.getRootElement());
         endOperationSession();
         // Selects the core cell of the new location's single grid, so the user lands on the
         // customizable content.
         IGrid grid = GridHelper.getSingleGrid(newCustomLocation, false);
         ICell cell = GridType.getCoreCell(grid);
         SpecialPagePartsHelper.selectGridOutline(cell, this.conf.layoutViewerEditorPart);
      }

      @Override
      public final void undo()
      {
         // Reverts the logged edits; endOperationSession follows each replay just as it follows
         // the edits in execute.
         operations.executeUndoOperations();
         endOperationSession();
         // When nothing was selected at run time the selection is left as it is.
         if (this.oldSelection != null)
         {
            SpecialPagePartsHelper.selectGridOutline(oldSelection, this.conf.layoutViewerEditorPart);
         }
      }

      @Override
      public final void redo()
      {
         // Unlike execute, redo replays the edits without selecting the new core cell.
         operations.executeRedoOperations();
         endOperationSession();
      }
   }
}
