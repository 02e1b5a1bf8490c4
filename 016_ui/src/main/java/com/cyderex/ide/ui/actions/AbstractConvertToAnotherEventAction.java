/*
 * Converts a selected non-action event into another event type, given as publicType, by running a
 * ConvertToEventCommand on the part's command stack. calculateEnabled builds the command and keeps
 * it in a field only when it can execute. run then executes that same instance, so run relies on
 * an enablement check made for the current selection.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.ConvertToEventCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractConvertToAnotherEventAction extends LazySelectionAction
{
  // always true: keeps this action disabled
  private static final boolean DISABLED = "".equals("");
  
  /**
   * Target event type for the conversion; the constructor rejects null.
   */
  private final Class<? extends IEvent<?>> publicType;

  /**
   * Command prepared by calculateEnabled; it is null whenever the action is disabled.
   */
  private AbstractMFCommand command;

  public AbstractConvertToAnotherEventAction(IWorkbenchPart part,
      Class<? extends IEvent<?>> publicType)
  {
    super(part);
    this.publicType = Preconditions.checkNotNull(publicType);
  }
  
  @Override
  protected final boolean calculateEnabled()
  {
    if (DISABLED)
    {
      return false;
    }
    command = null;
    try
    {
      IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
      // Action events are excluded, so only other IEvent models are offered for conversion.
      if (model instanceof IEvent && !(model instanceof IActionEvent))
      {
        IEvent<?> event = (IEvent<?>) model;
        command = new ConvertToEventCommand(event, this.publicType);
        if (command.canExecute())
        {
          return true;
        }
      }
    }
    catch (Throwable exception)
    {
      // Any failure while building or probing the command is logged and treated as disabled.
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle()); 
    }
    // clean-up command
    command = null;
    return false;
  }

  @Override
  public final void run()
  {
    try
    {
      // The action's part becomes the command's editor just before the command is executed.
      command.setEditor((MFGraphEditor) getWorkbenchPart());
      getWorkbenchPart().getAdapter(CommandStack.class).execute(command);
    }
    catch (Throwable exception)
    {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
      // Failures are logged and also shown in an error dialog titled with the action's text.
      new ErrorDialogBuilder()
          .shell(Workbenches.getActiveShell()).title(getText())
          .exception(exception).message("An error occurred converting the selected event")
          .build().open();
    }
  }
  
}
