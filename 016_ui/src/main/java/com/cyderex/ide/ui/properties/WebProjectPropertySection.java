/*
 * Shows a web project's general settings in the property sheet: output path, login definition,
 * back-end base URL and app name. Controls are created once in createControls with an
 * externalEditorsCount of 2 each. Each refresh loads the four items from the selected model and
 * then locks them when the project is not editable. Edits produce commands only when exactly one
 * non-null model is selected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.LoginDefinitionPropertyItem;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class WebProjectPropertySection  extends AbstractMobilePropertySection {
  private OutputPathPropertyItem outputPathItem;
  private LoginDefinitionPropertyItem loginDefinitionItem;
  private TextFieldPropertyItem backEndBaseUrlItem;
  private TextFieldPropertyItem appNameItem;
  
  @Override
  public void createControls(
      Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
    super.createControls(parent, tabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 2;
    outputPathItem = new OutputPathPropertyItem(externalEditorsCount);
    outputPathItem.createControls(gridComposite, this);
    loginDefinitionItem = new LoginDefinitionPropertyItem(externalEditorsCount);
    loginDefinitionItem.createControls(gridComposite, this);
    backEndBaseUrlItem =
        new TextFieldPropertyItem(WebProjectClipboardHandler.BACK_END_BASE_URL_PROPERTY, false, externalEditorsCount);
    backEndBaseUrlItem.createControls(gridComposite, this);
    appNameItem =
        new TextFieldPropertyItem(WebProjectClipboardHandler.APP_NAME_PROPERTY, false, externalEditorsCount) {
          // An empty app name shows the project name of the model's file. Any failure to resolve
          // it is logged and falls back to the superclass's empty text.
          @Override
          protected String getTextWhenEmpty(IMFElement model) {
            try {
              IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
              IProject project = modelFile.getProject();
              return project.getName();
            } catch (Exception exception) {
              Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
            }
            return super.getTextWhenEmpty(model);
          }
        };
    appNameItem.createControls(gridComposite, this);
  }

  protected void refresh(
      List<IMFElement> models,
      IMFElement model,
      IMFElement commonParent,
      boolean isEditableProject,
      IMFRootElement rootElement,
      IProject[] referencedProjects) {
    outputPathItem.refresh(models, model, commonParent, null);
    loginDefinitionItem.refresh(models, model, commonParent, null);
    backEndBaseUrlItem.refresh(models, model, commonParent, null);
    appNameItem.refresh(models, model, commonParent, null);
    // Values are refreshed first and only then locked, so read-only projects still display them.
    if (!isEditableProject) {
      backEndBaseUrlItem.setReadOnly(true);
      outputPathItem.setEditable(false);
      loginDefinitionItem.setEditable(false);
      appNameItem.setReadOnly(true);
    }
  }
  
  /**
   * Returns null for multi-selection or a null model, so only single-model edits reach the
   * superclass's three-argument getCommand.
   */
  @Override
  public Command getCommand(
      String propertyId, IMFElement model, Object value, boolean isSingleModel) {
    if (model != null && isSingleModel) {
      return super.getCommand(propertyId, model, value);
    }
    return null;
  }

}
