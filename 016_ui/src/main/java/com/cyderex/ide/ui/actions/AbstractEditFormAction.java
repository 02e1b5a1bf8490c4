/*
 * Edits the form fields of one selected plugin component, limited to the plugin unit type each
 * subclass names through getUnitType. getSelectedPluginComponent resolves the selection for both
 * enablement and run. run shows an EditFormDialog and turns its result into an EditFormCommand,
 * which it executes on the component's edit domain.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.EditFormCommand;
import com.cyderex.ide.ui.dialogs.EditFormDialog;
import com.cyderex.ide.ui.dialogs.EditFormHelper;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractEditFormAction extends PluginSelectionAction {
  /**
   * Resolved once at construction; getUnitType must return non-null, or creating the action throws
   * NullPointerException.
   */
  private final ITopPluginType unitType = Preconditions.checkNotNull(getUnitType());

  public final String getModelId() {
    return "webml";
  }

  /**
   * @return the plugin unit type handled by this action
   */
  protected abstract ITopPluginType getUnitType();
  
  @Override
  public final void run() {
    IPluginComponent<?> pluginComponent = getSelectedPluginComponent();
    if (pluginComponent == null) return;

    Shell shell = Workbenches.getActiveShell();
    // Retrieve the ComponentsProjectType to pass it to the EditFormDialog
    ComponentsProjectType componentsProjectType = unitType.getPluginModel()
        .getType();

    EditFormDialog dialog = new EditFormDialog(shell, pluginComponent,
        componentsProjectType);

    MFEditorHelper.workaroundBug8205(dialog);
    // Any result other than OK leaves the model unchanged.
    if (dialog.open() == IDialogConstants.OK_ID) {
      Object[] res = dialog.getResult();
      if (res == null) return;
      List<EditFormHelper.EditFieldInfo> fieldInfo = new ArrayList<EditFormHelper.EditFieldInfo>();
      // Every result entry must be an EditFieldInfo, or the cast throws ClassCastException.
      for (Object obj : res) {
        fieldInfo.add((EditFormHelper.EditFieldInfo) obj);
      }

      EditFormCommand command = new EditFormCommand(pluginComponent, fieldInfo);
      MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(
          pluginComponent);
      // Without an edit domain the command is never executed, and nothing is edited.
      if (editDomain != null) {
        editDomain.getCommandStack().execute(command);
      }
    }
  }

  @Override
  protected boolean calculateEnabled() {
    if (getSelectedPluginComponent() == null)
      return false;
    return true;
  }

  /**
   * Compute the selected IPluginComponent
   */
  @SuppressWarnings("unchecked")
  private final IPluginComponent<?> getSelectedPluginComponent() {
    List<EditPart> selection = getSelectedObjects();
    // Only a selection of exactly one object is accepted; an empty selection or two or more
    // objects give null.
    if (!selection.isEmpty() && selection.size() <= 1) {
      if (selection.get(0) instanceof EditPart) {
        Object element = selection.get(0).getModel();
        IPluginComponent<?> pluginComponent = null;
        if (element instanceof IPluginComponent<?>) {
          pluginComponent = (IPluginComponent<?>) element;
        } else if (element instanceof ISubUnit) {
          // A selected sub-unit stands for its closest plugin component.
          pluginComponent = ((ISubUnit) element).getClosestPluginComponent();
        }
        if (pluginComponent == null) {
          return null;
        }
        IFile modelFile = MFPlugin.getDefault().getFile(
            pluginComponent.getRootElement());
        // A component whose root element has no file cannot be typed, so it is rejected.
        if (modelFile == null) {
          return null;
        }
        IProject project = modelFile.getProject();
        ComponentsProjectType componentsProjectType = ComponentsProjectType
            .getSupportedType(project);
        ITopPluginType pluginUnitType = UnitHelper.getTopPluginType(
            pluginComponent, componentsProjectType);
        // Identity comparison: the component's top plugin type, computed for its project's
        // components type, must be the very instance this action handles.
        if (unitType != pluginUnitType) {
          return null;
        }

        return pluginComponent;
      }
    }
    return null;
  }
}
