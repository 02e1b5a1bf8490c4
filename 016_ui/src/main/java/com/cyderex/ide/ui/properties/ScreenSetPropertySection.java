/*
 * Builds the property sheet for a screen set, with id, name, protected and roles items.
 * createControls makes the items once, and refresh fills them from the selected set. getCommand
 * hands every attribute of a non-null model to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class ScreenSetPropertySection
    extends AbstractWebMLPropertySection {

  private IdPropertyItem idItem;

  private TextFieldPropertyItem nameItem;

  private NewBooleanPropertyItem protectedItem;

  private RolesPropertyItem rolesItem;

  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    // The same count of one is passed to every item's constructor.
    int externalEditorsCount = 1;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false,
        externalEditorsCount);
    nameItem.createControls(gridComposite, this);

    protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
        externalEditorsCount);
    protectedItem.createControls(gridComposite, this);
    rolesItem = new RolesPropertyItem(externalEditorsCount);
    rolesItem.createControls(gridComposite, this);
  }

  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    IScreenSet screenSet = (IScreenSet)model;
    idItem.refresh(models, screenSet, commonParent, null);
    // The name is written straight from the element's "@name" value; the other items load their
    // values through refresh.
    nameItem.setText(screenSet.valueOf("@name"));
    protectedItem.refresh(models, screenSet, commonParent, null);
    // Unlike the screen section, the protected flag is enabled with no condition here.
    protectedItem.setEnabled(true);
    rolesItem.refresh(models, model, commonParent, null);
    // RolesPropertyItem decides from the screen set whether roles can be edited.
    rolesItem.setEnabled(RolesPropertyItem.computeEnabled(screenSet));
    // In a project that cannot be edited, only the name, protected and roles items are locked.
    if(!isEditableProject) {
      nameItem.setReadOnly(true);
      protectedItem.setEditable(false);
      rolesItem.setEditable(false);
    }
  }

  @Override
  public Command getCommand(String attributeName, IMFElement model,
      Object value, boolean isSingleModel) {
    // With no model there is nothing to build a command for, so null is returned.
    if(model == null) {
      return null;
    } else {
      IScreenSet set = (IScreenSet)model;
      // Every non-null model goes to the three-argument superclass method, which does not receive
      // isSingleModel.
      return super.getCommand(attributeName, model, value);
    }
  }

}
