/*
 * Opens the workspace file named by a BPM resource's path attribute when its tree node is
 * double-clicked. If the file is not accessible, or anything fails while reading the path or
 * resolving the file, an information dialog is shown instead. Every path returns true, so the
 * double-click always counts as handled.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IBPMResource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.jface.dialogs.MessageDialog;

public final class BPMResouceDoubleClickHandler implements IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {

  public boolean handleDoubleClick(TreeEditPart editPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
    IBPMResource bpmResource = (IBPMResource) editPart.getModel();
    String path;
    IFile diagramFile = null;
    try {
      path = bpmResource.valueOf("@path");
      diagramFile = Workspaces.getRoot().getFile(new Path(path));
      if (!diagramFile.isAccessible()) {
        MessageDialog.openInformation(Displays.getDisplay().getActiveShell(), "Information",
            "Could not open the editor: resource '" + path + "'\ndoes not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
      }
    }
    catch (Throwable e) {
      // the resource cannot be resolved: inform the user instead of opening
      MessageDialog.openInformation(Displays.getDisplay().getActiveShell(), "Information",
          "Could not open the editor: resource could not be resolved."); //$NON-NLS-1$ //$NON-NLS-2$
      return true;
    }
    // Reached only when the file resolved and is accessible, so diagramFile is non-null here.
    MFUIPlugin.openFile(diagramFile, false, true, Displays.getDisplay());
    return true;
  }
}
