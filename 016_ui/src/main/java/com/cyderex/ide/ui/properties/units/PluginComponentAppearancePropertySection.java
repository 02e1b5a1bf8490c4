/*
 * Shows appearance settings for a plugin component: an icon chooser and a show-all-parts checkbox.
 * createControls builds both items in one grid and keeps them in fields for refresh. refresh finds
 * the component's top plugin type through the project of the root element's file. The icon item is
 * enabled only when that type has a custom icon. The checkbox is disabled by a preference or by a
 * read-only project.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractPluginComponentClipboardHandler;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.AbstractWebMLPropertySection;
import com.cyderex.ide.ui.properties.items.IconPropertyItem;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class PluginComponentAppearancePropertySection extends
    AbstractWebMLPropertySection {

  private IconPropertyItem iconItem;

  /**
   * Bound to the "gr:showAllParts" attribute and labelled from the clipboard handler's property.
   */
  private NewBooleanPropertyItem showContentItem;

  /**
   * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
   *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
   */
  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    
    final Composite gridComposite = 
        getWidgetHelper().createMainGridComposite(parent);

    // Both items receive the same count of 2.
    int externalEditorsCount = 2;

    // Icon
    iconItem = new IconPropertyItem(externalEditorsCount);
    iconItem.createControls(gridComposite, this);

    // ShowContent
    showContentItem = new NewBooleanPropertyItem("gr:showAllParts",
        AbstractPluginComponentClipboardHandler.SHOW_ALL_PARTS.getLabel(), externalEditorsCount);
    showContentItem.createControls(gridComposite, this);
  }

  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // The project comes from rootElement, not from model. checkNotNull throws a
    // NullPointerException when that project has no supported components type.
    ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));

    // Icon
    ITopPluginType unitType = UnitHelper.getTopPluginType(model, componentsProjectType);
    // A null plugin type counts like one without a custom icon.
    if (unitType != null && unitType.hasCustomIcon()) {
      // The item is refreshed with the selection, enabled, and made non-editable only for a
      // read-only project.
      iconItem.refresh(models, model, commonParent, null);
      iconItem.setEnabled(true);
      if (!isEditableProject)
        iconItem.setEditable(false);
    } else {
      // Refreshing with null models and model means the item is given no element to show, and it
      // is both disabled and non-editable.
      iconItem.refresh(null, null, commonParent, null);
      iconItem.setEnabled(false);
      iconItem.setEditable(false);
    }

    // ShowContent
    showContentItem.refresh(models, model, commonParent, null);
    // The checkbox is disabled when the MODELING_SHOW_COMPONENTS_PARTS preference is set or the
    // project is read-only. Nothing here enables it.
    if (WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_SHOW_COMPONENTS_PARTS") || !isEditableProject) {
      showContentItem.setEnabled(false);
    }
  }
}
