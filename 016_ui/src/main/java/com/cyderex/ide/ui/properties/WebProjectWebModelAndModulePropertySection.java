/*
 * Shows the two URL fragment items for a web project and routes edits made in them. createControls
 * creates both items in one grid. refresh reloads them and makes them non-editable for a
 * non-editable project. getCommand sends "enableURLFragments" changes to the project's web model,
 * sends any other property to the selected element, and returns no command when there is no
 * selection or more than one element is selected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.EnableURLFragmentPropertyItem;
import com.cyderex.ide.ui.properties.items.GlobalURLFragmentPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class WebProjectWebModelAndModulePropertySection
  extends AbstractWebMLPropertySection
{
  protected EnableURLFragmentPropertyItem enableURLFragmentsItem;
  protected GlobalURLFragmentPropertyItem globalURLFragmentItem;
  
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    
    int externalEditorsCount = 1;
    this.enableURLFragmentsItem = new EnableURLFragmentPropertyItem(externalEditorsCount);
    this.enableURLFragmentsItem.createControls(gridComposite, this);
    
    this.globalURLFragmentItem = new GlobalURLFragmentPropertyItem(externalEditorsCount);
    this.globalURLFragmentItem.createControls(gridComposite, this);
  }
  
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    this.enableURLFragmentsItem.refresh(models, model, commonParent, null);
    this.globalURLFragmentItem.refresh(models, model, commonParent, null);
    if (!isEditableProject)
    {
      this.enableURLFragmentsItem.setEditable(false);
      this.globalURLFragmentItem.setEditable(false);
    }
  }
  
  /**
   * Returning null for a missing or multiple selection means no command is built, so these
   * properties are never changed in bulk through this method.
   */
  public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel)
  {
    if ((model == null) || (!isSingleModel)) {
      return null;
    }
    if ("enableURLFragments".equals(propertyId))
    {
      // This property is applied to the project's web model
      IWebModel webModel = ((IWebProject)model).getWebModel();
      return super.getCommand(propertyId, webModel, value);
    }
    // Any other property ID is applied to the selected element itself.
    return super.getCommand(propertyId, model, value);
  }
}
