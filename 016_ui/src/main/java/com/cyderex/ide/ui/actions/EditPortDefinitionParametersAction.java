/*
 * Edits the parameters of one selected port definition in a dialog and executes the edits as a
 * command only when they change something. computePortDefinition accepts a single edit part whose
 * model is a port definition that passes the clipboard handler's editability check. Because
 * calculateEnabled and run both use it, the action is enabled exactly when run has a target. The
 * dialog title is fixed, and its message joins the generic label of the definition's public type
 * with the definition's own label, separated by ": ".
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.commands.EditPortDefinitionParametersCommand;
import com.cyderex.ide.ui.dialogs.EditPortDefinitionParametersDialog;
import com.cyderex.ide.ui.dialogs.EditPortDefinitionParametersHelper;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public final class EditPortDefinitionParametersAction
    extends PluginSelectionAction {

  public final String getModelId() {
    return "webml";
  }

  public final void run() {

    IPortDefinition<?> portDefinition = computePortDefinition();
    if (portDefinition == null) {
      return;
    }
    Shell shell = Workbenches.getActiveShell();
    EditPortDefinitionParametersDialog dialog = new EditPortDefinitionParametersDialog(
        shell, portDefinition, "Edit Port Definition Parameters",
        WebMLElementLabelProvider
            .getGenericText(portDefinition.getPublicType()) + ": "
            + WebMLElementLabelProvider.INSTANCE.getText(portDefinition),
        null);

    if (dialog.open() == Window.OK) {
      Object[] res = dialog.getResult();
      // A null result leaves the model untouched.
      if (res == null) {
        return;
      }
      List<EditPortDefinitionParametersHelper.EditPortDefinitionParameterInfo> infoList = Lists.newArrayList();
      for (Object info : res) {
        // Each result entry must be an EditPortDefinitionParameterInfo, or the cast throws
        // ClassCastException.
        infoList.add((EditPortDefinitionParametersHelper.EditPortDefinitionParameterInfo) info);
      }
      AbstractEditChildrenCommand command = new EditPortDefinitionParametersCommand(
          portDefinition, infoList);
      // Returning here when computeHasChanges is false means that confirming the dialog without
      // edits executes nothing.
      if (!command.computeHasChanges()) {
        return;
      }
      MFEditorHelper.executeCommand(portDefinition, command);
    }
  }

  protected boolean calculateEnabled() {
    return computePortDefinition() != null;
  }

  @Nullable
  private final IPortDefinition<?> computePortDefinition() {

    List<?> selection = getSelectedObjects();
    // Only a selection of exactly one element is considered.
    if (selection.isEmpty() || selection.size() > 1) {
      return null;
    }

    Object element = selection.get(0);
    if (!(element instanceof EditPart)) {
      return null;
    }

    element = ((EditPart) element).getModel();
    if (!(element instanceof IPortDefinition)) {
      return null;
    }
    // A port definition that fails the clipboard handler's editability check is treated like no
    // selection, which also disables the action.
    if (!AbstractPortDefinitionClipboardHandler
        .isEditable((IPortDefinition<?>) element)) {
      return null;
    }
    return (IPortDefinition<?>) element;
  }

}
