/*
 * Shows statistics for a site view in a property tab. createControls lays out six labelled text
 * items and one statistics item in a single grid, and refresh fills the text items from the
 * selected model. The counts come from path queries on the site view and from WebModelHelper's
 * collections of view components and operations. createControls must run before refresh, or the
 * item fields are still null.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.properties.items.StatisticsPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class SiteViewStatisticsPropertySection extends
    AbstractStatisticsPropertySection {

  private TextFieldPropertyItem pageCountItem;

  private TextFieldPropertyItem areaCountItem;

  private TextFieldPropertyItem contextParameterCountItem;

  private TextFieldPropertyItem totalUnitCountItem;

  private TextFieldPropertyItem contentUnitCountItem;

  private TextFieldPropertyItem operationUnitCountItem;

  private StatisticsPropertyItem moreInformationItem;
  
  @Override
  public void createControls(Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    // The same count is handed to every item created below.
    int externalEditorsCount = 1;
    // Area Count
    areaCountItem = new TextFieldPropertyItem("areaCount", "Nr. of Areas", true, externalEditorsCount);
    areaCountItem.createControls(gridComposite, this);

    // Page Count
    pageCountItem = new TextFieldPropertyItem("pageCount", "Nr. of Pages", true, externalEditorsCount);
    pageCountItem.createControls(gridComposite, this);
    
    // Context Parameter Count
    contextParameterCountItem = new TextFieldPropertyItem("contextParamCount", "Nr. of Context Parameters", true, externalEditorsCount);
    contextParameterCountItem.createControls(gridComposite, this);

    // Total Unit Count
    totalUnitCountItem = new TextFieldPropertyItem("totalUnitCount", "Total Nr. of Components", true, externalEditorsCount);
    totalUnitCountItem.createControls(gridComposite, this);

    // Content Unit Count
    contentUnitCountItem = new TextFieldPropertyItem("contentUnitCount", "Nr. of View Components", true, externalEditorsCount);
    contentUnitCountItem.createControls(gridComposite, this);

    // Operation Unit Count
    operationUnitCountItem = new TextFieldPropertyItem("operationUnitCount", "Nr. of Operations", true, externalEditorsCount);
    operationUnitCountItem.createControls(gridComposite, this);

    
    // more information
    moreInformationItem = new StatisticsPropertyItem("More Statistics", externalEditorsCount);
    moreInformationItem.createControls(gridComposite, this);
  }

  
  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // The section expects the selected model to be a site view; any other type fails this cast
    // with a ClassCastException.
    ISiteView sv = (ISiteView) model;
    areaCountItem.setText(Integer.toString(sv.selectElements(".//Area").size()));
    // Counts only pages that are not nested in another Page, an Alternative or a MasterContainer.
    // For example, a site view with two top-level pages, one of which holds a subpage, reports 2.
    pageCountItem.setText(Integer.toString(sv.selectElements(".//Page[not(parent::Page) and not(parent::Alternative) and not(parent::MasterContainer)]").size()));
    // The path starts at the document root, so the count covers every ContextParameter in the web
    // model, not just this site view. valueOf already returns text, so no conversion is needed.
    contextParameterCountItem.setText(model.valueOf("count(/WebProject/WebModel/ContextParameter)"));
    int viewComponents = WebModelHelper.getAllViewComponents(sv).size();
    int operations = WebModelHelper.getAllOperations(sv).size();
    // The total is the sum of the two list sizes; for example, 5 view components plus 3 operations
    // shows 8.
    totalUnitCountItem.setText(Integer.toString(viewComponents+operations));
    contentUnitCountItem.setText(Integer.toString(viewComponents));
    operationUnitCountItem.setText(Integer.toString(operations));
    // Locks the statistics item when the project cannot be edited.
    if (!isEditableProject) {
      moreInformationItem.setEditable(false);
    }
  }
}
