/*
 * Shows counts for a service view. createControls lays out two text rows, for the service port
 * count and the operation count, plus a link item for more statistics. refresh recomputes both
 * numbers from the selected element each time it runs. When the project is not editable, it marks
 * all three items read-only.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ServiceViewStatisticsPropertySection extends AbstractStatisticsPropertySection {

  /**
   * The port count item.
   */
  private TextFieldPropertyItem portCountItem;

  /**
   * The operation unit count item.
   */
  private TextFieldPropertyItem operationUnitCountItem;

  /**
   * The more information item.
   */
  private StatisticsPropertyItem moreInformationItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);

    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

    final int externalEditorsCount = 1;

    portCountItem = new TextFieldPropertyItem("portCount", "Nr. of Service Ports", true, externalEditorsCount);
    portCountItem.createControls(gridComposite, this);

    operationUnitCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operations", true, externalEditorsCount);
    operationUnitCountItem.createControls(gridComposite, this);

    moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
    moreInformationItem.createControls(gridComposite, this);
  }

  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    // The model must be an IServiceView; any other element type throws ClassCastException at this
    // cast.
    IServiceView sv = (IServiceView) model;
    // Both counts are rebuilt on each refresh, so a view with three ports shows "3". The operation
    // count comes from WebModelHelper.getAllOperations, not from the port list.
    portCountItem.setText(Integer.toString(sv.getServicePortList().size()));
    operationUnitCountItem.setText(Integer.toString(WebModelHelper.getAllOperations(sv).size()));
    if (!isEditableProject) {
      portCountItem.setReadOnly(true);
      operationUnitCountItem.setReadOnly(true);
      moreInformationItem.setEditable(false);
    }
  }

}
