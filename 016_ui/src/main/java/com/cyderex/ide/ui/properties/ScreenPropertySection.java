/*
 * Builds and refreshes the property sheet for one screen element. createControls makes the items
 * once and stores them in fields, then refresh fills them from the selected model, and getCommand
 * turns edits into GEF commands, so createControls must run before the other two. refresh also
 * couples two items: login status is disabled while the screen is protected, and the protected
 * flag is disabled while the screen is a login screen. Home and login status edits become commands
 * on the screen's parent reference; every other attribute goes to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.ScreenClipboardHandler;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLoginStatusCommand;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LoginStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class ScreenPropertySection
    extends AbstractWebMLPropertySection {

  private IdPropertyItem idItem;

  private TextFieldPropertyItem nameItem;

  private HomeStatusPropertyItem homeStatusItem;

  private LoginStatusPropertyItem loginStatusItem;

  private NewBooleanPropertyItem protectedItem;

  private NewBooleanPropertyItem ignorToolbarsItem;

  private RolesPropertyItem rolesItem;

  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    // The order of the createControls calls below is the order in which the items are added to
    // this composite.
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    // The same count of one is passed to every item's constructor in this section.
    int externalEditorsCount = 1;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false,
        externalEditorsCount);
    nameItem.createControls(gridComposite, this);

    homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
    homeStatusItem.createControls(gridComposite, this);

    loginStatusItem = new LoginStatusPropertyItem(externalEditorsCount);
    loginStatusItem.createControls(gridComposite, this);

    protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
        externalEditorsCount);
    protectedItem.createControls(gridComposite, this);

    rolesItem = new RolesPropertyItem(externalEditorsCount);
    rolesItem.createControls(gridComposite, this);
    
    // Unlike the protected flag, this flag takes both its attribute name and its label from the
    // clipboard handler's property descriptor.
    ignorToolbarsItem = new NewBooleanPropertyItem(ScreenClipboardHandler.IGNORE_TOOLBARS_PROPERTY.getAttributeName(),
    		ScreenClipboardHandler.IGNORE_TOOLBARS_PROPERTY.getLabel(), externalEditorsCount);
    ignorToolbarsItem.createControls(gridComposite, this);
  }

  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // The cast assumes the section is only shown for screens; any other model type fails here with
    // a ClassCastException.
    IScreen screen = (IScreen)model;
    idItem.refresh(models, screen, commonParent, null);
    nameItem.refresh(models, screen, commonParent, null);
    homeStatusItem.refresh(models, screen, commonParent, null);
    loginStatusItem.refresh(models, screen, commonParent, null);
    // The value is refreshed first, then the control is enabled only for screens that are not
    // protected.
    loginStatusItem.setEnabled(!screen.isProtected());
    protectedItem.refresh(models, screen, commonParent, null);
    // This mirrors the login rule: the protected flag can only be edited while the screen is not a
    // login screen.
    protectedItem.setEnabled(!screen.isLogin());
    rolesItem.refresh(models, model, commonParent, null);
    // RolesPropertyItem decides from the screen itself whether roles can be edited.
    rolesItem.setEnabled(RolesPropertyItem.computeEnabled(screen));
    ignorToolbarsItem.refresh(models, model, commonParent, null);
    // In a project that cannot be edited, every item except the id is locked; the name uses
    // setReadOnly and the others use setEditable(false).
    if(!isEditableProject) {
      nameItem.setReadOnly(true);
      homeStatusItem.setEditable(false);
      loginStatusItem.setEditable(false);
      protectedItem.setEditable(false);
      ignorToolbarsItem.setEditable(false);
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
      IScreen screen = (IScreen)model;
      if(homeStatusItem.getAttributeName().equals(attributeName)) {
        // Home status is held by the parent home-view reference, not by the screen, so a screen
        // without that parent gets no command.
        IHomeViewElementReference homeViewElementReference = screen.getParentHomeViewElementReference();
        if(homeViewElementReference == null) {
          return null;
        } else {
          // Only Boolean.TRUE makes this screen the referenced one; false, null or any other value
          // passes null. For example, TRUE gives the screen, while the string "true" gives null.
          return new ChangeHomeStatusCommand(homeViewElementReference,
              Boolean.TRUE.equals(value) ? screen : null,
              getEditPartViewer());
        }
      } else if(loginStatusItem.getAttributeName().equals(attributeName)) {
        // Login status works like home status, but through the parent login panel reference.
        ILoginPanelReference loginPanelReference = screen.getParentLoginPanelReference();
        if(loginPanelReference == null) {
          return null;
        } else {
          return new ChangeLoginStatusCommand(loginPanelReference,
              Boolean.TRUE.equals(value) ? screen : null,
              getEditPartViewer());
        }
      } else {
        // Other attributes go to the three-argument superclass method, which does not receive
        // isSingleModel.
        return super.getCommand(attributeName, model, value);
      }
    }
  }

}
