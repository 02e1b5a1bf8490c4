/*
 * Cuts the clipboard manager's selected elements: it copies them to the clipboard and then runs a
 * GrSysCutCommand through the page's command stack.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.CutAction;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.GrSysCutCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

public class GrSysCutAction
  extends CutAction
{
  private final GrSysViewPageConfiguration conf;
  
  public GrSysCutAction(IWorkbenchPart editor, GrSysViewPageConfiguration conf)
  {
    super(editor);
    this.conf = conf;
    Preconditions.checkNotNull(conf);
  }
  
  public void run()
  {
    try {
      ClipboardManager.ClipboardManagerData clipboardManagerData = getClipboardManager().getDataByDataId("DEFAULT_DATA_ID");
      // No selected elements means nothing to cut, so the action returns without copying.
      if ((clipboardManagerData.selectedElements == null) || (clipboardManagerData.selectedElements.isEmpty())) {
        return;
      }
      // Copy runs before the command executes, so the clipboard holds the elements as they were
      // selected.
      getClipboardManager().copy();
      // The command's root comes from the first element the collection yields, and the command
      // receives the whole selection.
      GrSysCutCommand cmd = new GrSysCutCommand(clipboardManagerData.selectedElements.iterator().next().getRootElement(), clipboardManagerData.selectedElements, conf);
      conf.getCommandStack().execute(cmd);
    }
    catch (Throwable t) {
      Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
  }
}
