/*
 * Check-box action that hides or shows every sync node of one class in the synchronization page.
 * When checked, nodes with no pending operation are marked REMOVE and hidden. When unchecked, only
 * nodes that are both hidden and marked REMOVE are restored, so operations set by other means stay
 * untouched. The work runs in the wizard container with a progress monitor, then the tree, toolbar
 * and wizard buttons are refreshed.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.custom.BusyIndicator;

public class HideShowElementsAction extends Action {

  private SynchronizationPage page;

  private Class<? extends SyncNode> clazz;

  public HideShowElementsAction(SynchronizationPage page,
      Class<? extends SyncNode> clazz) {
    super(null, Action.AS_CHECK_BOX);
    this.page = page;
    this.clazz = clazz;
  }

  @Override
  public void run() {
    BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
      public void run() {
        HideShowElementsAction.this._run();
      }
    });
  }

  public void _run() {
    // Used only for the error message; the runnable reads isChecked again to choose between hide
    // and show.
    final String operation = isChecked() ? "hide" : "show";
    IRunnableWithProgress runnable = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws InvocationTargetException,
          InterruptedException {
        try {
          List<SyncNode> elements = page.getModel().findNodes(clazz);
          monitor.beginTask("Processing Elements...", elements.size());
          if (isChecked()) {
            for (SyncNode element : elements) {
              hide(element);
              monitor.worked(1);
            }
          } else {
            for (SyncNode element : elements) {
              show(element);
              monitor.worked(1);
            }
          }
        } finally {
          // Kept in finally so the view is refreshed even when processing fails part way through.
          page.getDBSyncTree().refresh();
          page.refreshToolbar();
          page.updateWizardButton();
        }
      }
    };
    try {
      // Not forked and not cancelable, so the runnable runs in the UI thread and the monitor
      // offers no cancel.
      page.getContainer().run(false, false, runnable);
    } catch (Throwable e) {
      // The runnable's own exception arrives wrapped; it is unwrapped so the dialog shows the real
      // cause.
      if (e instanceof InvocationTargetException) {
        e = ((InvocationTargetException) e).getTargetException();
      }
      ExceptionDialog.openException(Workbenches.getActiveShell(),
          "Processing Elements Error", "Unable to " + operation
              + " the element of type " + clazz.getSimpleName(), e);
    }
  }

  private void show(SyncNode element) {
    if (element.isHidden() && Constants.Operation.REMOVE == element.getOperation()) {
      element.setOperation(null);
      element.setHidden(false);
    }
  }

  private void hide(SyncNode element) {
    if (element.getOperation() == null) {
      element.setOperation(Constants.Operation.REMOVE);
      element.setHidden(true);
    }
  }
}
