/*
 * Presents a BPM resource's id, name, UUID, path, version and running profiles in one grid.
 * createControls builds the items, and refresh then fills them from the selected model. UUID, path
 * and version are locked on every refresh regardless of project editability. In a non-editable
 * project, name, UUID, path and version also become read-only, while the id and running profiles
 * get no lock here.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class BPMResourcePropertySection extends AbstractWebMLPropertySection {
  private IdPropertyItem idItem;
  private TextFieldPropertyItem nameItem;
  private TextFieldPropertyItem uuidItem;
  private TextFieldPropertyItem pathItem;
  private TextFieldPropertyItem versionItem;
  private RunningProfilesPropertyItem runningProfilesItem;
  /**
   * {@inheritDoc}
   */
  @Override
  public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 1;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(gridComposite, this);
    
    uuidItem = new TextFieldPropertyItem("uuid", "UUID", false, externalEditorsCount);
    uuidItem.createControls(gridComposite, this);

    pathItem = new TextFieldPropertyItem("path", "Path", false, externalEditorsCount);
    pathItem.createControls(gridComposite, this);

    versionItem = new TextFieldPropertyItem("version", "Version", false, externalEditorsCount);
    versionItem.createControls(gridComposite, this);

    runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
    runningProfilesItem.createControls(gridComposite, this);
  }

  /**
   * {@inheritDoc}
   */
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
      IProject[] referencedProjects) {
    // Every item is refreshed before any lock is applied, so locked fields still show current
    // values.
    idItem.refresh(models, model, commonParent, null);
    nameItem.refresh(models, model, commonParent, null);
    uuidItem.refresh(models, model, commonParent, null);
    pathItem.refresh(models, model, commonParent, null);
    versionItem.refresh(models, model, commonParent, null);
    runningProfilesItem.refresh(models, model, commonParent, null);

    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      uuidItem.setReadOnly(true);
      pathItem.setReadOnly(true);
      versionItem.setReadOnly(true);
    }
    // These calls run after the editability check, so they apply even in an editable project: the
    // UUID is not editable, and path and version are disabled.
    uuidItem.setEditable(false);
    pathItem.setEnabled(false);
    versionItem.setEnabled(false);
  }

}
