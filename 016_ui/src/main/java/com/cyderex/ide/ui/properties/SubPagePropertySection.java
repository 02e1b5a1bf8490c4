/*
 * Edits a page nested inside another container. createControls builds the id, name,
 * default-status, protected and roles items; refresh loads them from the selected page and sets
 * which ones can change; getCommand turns edits into commands. refresh passes the whole selection
 * list, together with the page, to each item. Default-status edits go to a
 * ChangeDefaultStatusCommand on the parent's default reference, and every other attribute falls
 * back to the inherited command builder.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class SubPagePropertySection extends AbstractWebMLPropertySection
    implements IBulkSection {

  private IdPropertyItem idItem;

  private NamePropertyItem nameItem;

  private DefaultStatusPropertyItem defaultStatusItem;

  private NewBooleanPropertyItem protectedItem;
  
  private RolesPropertyItem rolesItem;
  
  @Override
  public void createControls(Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite composite = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 1;
        
    // id
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(composite, this);
    // name
    nameItem = new NamePropertyItem(externalEditorsCount);
    nameItem.createControls(composite, this);
    // default status
    defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
    defaultStatusItem.createControls(composite, this);
    // protected
    protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
    protectedItem.createControls(composite, this);
    // roles
    rolesItem = new RolesPropertyItem(externalEditorsCount);
    rolesItem.createControls(composite, this);
  }

  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // The cast relies on the model being an IPage; the companion filter admits only elements whose
    // parent is panel-like or an Alternative.
    IPage page = (IPage) model;
    idItem.refresh(models, page, commonParent, null);
    nameItem.refresh(models, page, commonParent, null);
    defaultStatusItem.refresh(models, page, commonParent, null);
    protectedItem.refresh(models, page, commonParent, null);
    // Inside an Alternative, the protected flag is disabled when the nearest generic module
    // definition, ancestor or self, is a content module definition. Under any other parent it
    // stays enabled.
    if (commonParent instanceof IAlternative) {
      protectedItem.setEnabled(!(WebModelHelper.getAncestorOrSelfGenericModuleDefinition(model) instanceof IContentModuleDefinition));
    } else {
      protectedItem.setEnabled(true);
    }
    rolesItem.refresh(models, model, commonParent, null);
    // RolesPropertyItem decides from the page itself whether roles can be edited.
    rolesItem.setEnabled(RolesPropertyItem.computeEnabled(page));
    
    // For a non-editable project every changeable item is locked; the id item is left as
    // refreshed.
    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      defaultStatusItem.setEditable(false);
      protectedItem.setEditable(false);
      rolesItem.setEditable(false);
    }
  }

  @Override
  public Command getCommand(String attributeName, IMFElement model,
      Object value, boolean isSingleModel) {
    // With no model there is nothing to build a command for.
    if (model == null) {
        return null;
    }
    IPage page = (IPage) model;
    // Only the default-status attribute gets special handling, matched against the item's own
    // attribute name.
    if(defaultStatusItem.getAttributeName().equals(attributeName)) {
      IDefaultElementReference parentDefaultElementReference = page.getParentDefaultElementReference();
      // A page without a parent default reference has nowhere to be marked as default, so the edit
      // yields no command.
      if(parentDefaultElementReference == null) {
        return null;
      }
      // TRUE makes this page the parent's default. Any other value, including FALSE or null,
      // passes null and clears it.
      return new ChangeDefaultStatusCommand(parentDefaultElementReference, 
          (Boolean.TRUE.equals(value) ? page : null), this.getEditPartViewer());
    } 
    // The isSingleModel flag is not forwarded; the inherited three-argument overload builds the
    // command.
    return super.getCommand(attributeName, model, value);
  }
}
