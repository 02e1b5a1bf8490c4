/*
 * Handles a project that cannot be converted automatically. It supplies a message asking the user
 * to convert it by hand, asks whether to continue, and for the conversion hands the project to
 * ConvertProjectsHandler with the active shell.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.handlers.ConvertProjectsHandler;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;

public final class WebMLManualModelConversionHandler
    extends AbstractWebMLManualModelConversionHandler {
  public WebMLManualModelConversionHandler(String modelId) {
    super(modelId);
    // Requires the runtime class name to be exactly this one; otherwise Guava throws
    // IllegalStateException.
    Preconditions.checkState(
        this.getClass()
            .getName()
            .equals("com.cyderex.ide.ui.editors.WebMLManualModelConversionHandler"));
  }

  @Override
  public String getMessage() {
    return "This project was authored with a version earlier than CydeRex 8.0 and cannot be"
        + " converted automatically.\nPlease perform a manual conversion of this project and any"
        + " required Components/Style projects.";
  }

  @Override
  public boolean continueToConvert(IProject project) {
    // Returns true only when the user answers yes in the question dialog.
    return MessageDialog.openQuestion(
            Workbenches.getActiveShell(), "Convert Projects", "Continue with manual conversion?");
  }

  @Override
  public void convert(IProject project) {
    ConvertProjectsHandler.run(Workbenches.getActiveShell(), project);
  }
}
