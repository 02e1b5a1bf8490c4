/*
 * Opens the bundled user-guide PDF with the operating system's external editor. run counts a
 * user-guide use, then resolves the PDF inside the doc bundle to a local file. It opens that file
 * in the window stored by init, but only if the path exists and is not a directory. Failures to
 * resolve the file or to open the editor are logged against the UI plugin's bundle and are not
 * shown to the user.
 */
package com.cyderex.ide.ui.doc.user.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.FileSystemEditorInput;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.osgi.framework.Bundle;

public class CydeRexUserGuidePDFAction implements IWorkbenchWindowActionDelegate {
  private IWorkbenchWindow window;

  @Override
  public void init( IWorkbenchWindow window ) {
    this.window = window;
  }

  @Override
  public void run( IAction action ) {
    UsageStatisticsManager.UsageStatisticsType.WEBML_USER_GUIDE.increment();
    Bundle bundle = Platform.getBundle("com.cyderex.ide.ui.doc.user");
    try {
      // toFileURL turns the bundle entry URL into a file URL, extracting the entry to disk when
      // the bundle is packed; getFile then yields its path.
      URL pdfGuideURL = FileLocator.toFileURL( bundle.getEntry( "CydeRex_User_Guide.pdf" ) );
      IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(new File(pdfGuideURL.getFile()).getAbsolutePath()));
      // A missing path or a directory falls through silently, without a log entry.
      if (!fileStore.fetchInfo().isDirectory() && fileStore.fetchInfo().exists()) {
        IEditorInput input = new FileSystemEditorInput(fileStore, true);
        window.getActivePage().openEditor(input, "org.eclipse.ui.systemExternalEditor");
      }
    } catch ( PartInitException e ) {
      Logs.logError( e, "Unable to open editor", WRUIPlugin.getDefault().getBundle() );
    } catch ( IOException e ) {
      Logs.logError( e, "Unable to open editor", WRUIPlugin.getDefault().getBundle() );
    }
  }

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {
  }

  @Override
  public void dispose() {
  }
}
