/*
 * Builds and updates the property sheet section for a layout component in the web desktop viewer
 * model. It adds a grid layout chooser above the frame chooser. createControls stacks the items in
 * one grid and keeps the three manual element lists in fields for refresh. refresh always disables
 * the grid chooser. It disables the other type-dependent choosers and lists according to the parts
 * the selection's common component type supports. It makes all of them read-only in a non-editable
 * project. Editing is further limited to selections inside the viewer model.
 */
package com.cyderex.ide.ui.properties.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.core.operations.LayoutComponentClipboardHandler;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.properties.AbstractLayoutPropertySection;
import com.cyderex.ide.ui.properties.items.ElementLayoutPropertyItem;
import com.cyderex.ide.ui.properties.items.ManualLayoutAttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.ManualLayoutElementsPropertyItem;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class LayoutComponentWebPropertySection extends AbstractLayoutPropertySection {

  /**
   * Assigned in createControls and used by refresh, so refresh depends on createControls having
   * run first. It holds the attributes subtype even though it is declared with the general
   * element-item type.
   */
  private ManualLayoutElementsPropertyItem manualAttributesItem;
  private ManualLayoutElementsPropertyItem manualFieldsItem;
  private ManualLayoutElementsPropertyItem manualEventsItem;

  /**
   * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
   *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
   */
  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    // Base controls are created before the grid composite that holds this section's rows.
    super.createControls(parent, aTabbedPropertySheetPage);

    final Composite gridComposite = getWidgetHelper().createMainGridComposite(
        parent);

    // ID
    int externalEditorsCount = 3;
    // Items appear top to bottom in creation order, and every item receives the same count of 3.
    createLabelPropertyItem(gridComposite, externalEditorsCount);
    // Layout Plugin Id
    createStylePropertyItem(gridComposite, externalEditorsCount);

    // Grid
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID,
        externalEditorsCount);

    // Frame
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME,
        externalEditorsCount);

    // Unit
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.COMPONENT,
        externalEditorsCount);

    // Attribute layout
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE,
        externalEditorsCount);

    // Each manual list follows its layout chooser so it is shown directly beneath it. It edits the
    // clipboard handler property passed here.
    manualAttributesItem = new ManualLayoutAttributesPropertyItem(LayoutComponentPartType.ATRIBUTE, externalEditorsCount, LayoutComponentClipboardHandler.MANUAL_ATTRIBUTES_PROPERTY);
    manualAttributesItem.createControls(gridComposite, this);

    // Field layout
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD,
        externalEditorsCount);
    
    // The field list uses the plain element-item type, unlike the attribute list above.
    manualFieldsItem = new ManualLayoutElementsPropertyItem(LayoutComponentPartType.FIELD, externalEditorsCount, LayoutComponentClipboardHandler.MANUAL_FIELDS_PROPERTY);
    manualFieldsItem.createControls(gridComposite, this);

    // Event layout
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT,
        externalEditorsCount);
    
    manualEventsItem = new ManualLayoutElementsPropertyItem(LayoutComponentPartType.EVENT, externalEditorsCount, LayoutComponentClipboardHandler.MANUAL_EVENTS_PROPERTY);
    manualEventsItem.createControls(gridComposite, this);

    // CSS Class
    createStyleClassPropertyItem(gridComposite, externalEditorsCount);
  }

  /**
   * @see com.cyderex.ide.ui.properties.AbstractLayoutPropertySection#refresh(java.util.List,
   *      com.cyderex.commons.mf.IMFElement,
   *      com.cyderex.commons.mf.IMFElement, boolean,
   *      com.cyderex.model.query.AbstractLayoutModelExplorer)
   */
  @Override
  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      AbstractLayoutModelExplorer<?> layoutHelper) {
	// The model must be non-null, since its root element's file decides the project. checkNotNull
	// throws a NullPointerException if that project has no supported components type.
	ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(model.getRootElement()).getProject()));

    // The grid chooser is fetched only so it can be disabled and made read-only below.
    ElementLayoutPropertyItem gridLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.GRID);
    ElementLayoutPropertyItem unitLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.COMPONENT);
    ElementLayoutPropertyItem attributeLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.ATTRIBUTE);
    ElementLayoutPropertyItem fieldLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.FIELD);
    ElementLayoutPropertyItem eventLayoutItem = getElementLayoutPropertyItem(IElementLayout.Type.EVENT);
    
    // A null common type sets hasUnitType to false, which forces every enable flag below to false.
    IComponentType componentType = getCommonUnitType(models, componentsProjectType);
    boolean hasUnitType = componentType != null;
    // The grid chooser is disabled on every refresh, whatever the selection.
    gridLayoutItem.setEnabled(false);
    if (!hasUnitType) {
      unitLayoutItem.setEnabled(false);
    }
    // Attributes
    boolean attrEnable = hasUnitType && componentType.supportsLayoutAttributes();
    // Refreshing before enabling keeps the list's content in step with the selection. The list is
    // enabled for a non-null model whose type supports attributes, and disabled otherwise.
    manualAttributesItem.refresh(models, model, commonParent, null);
    manualAttributesItem.setEnabled(model != null && attrEnable);
    // Choosers are only switched off in this method; nothing here switches them back on.
    if (!attrEnable) {
      attributeLayoutItem.setEnabled(false);
    }
    // Field
    boolean flgEnable = hasUnitType && componentType.supportsLayoutFields();
    manualFieldsItem.refresh(models, model, commonParent, null);
    manualFieldsItem.setEnabled(model != null && flgEnable);
    if (!flgEnable) {
      fieldLayoutItem.setEnabled(false);
    }
    // Event
    boolean eventEnable = hasUnitType && componentType.supportsLayoutEvents() && !LayoutComponentPartType.EVENT.getAvailableElementsIds((ILayoutComponent) model, componentsProjectType).isEmpty();
    // eventEnable also requires the model, cast to ILayoutComponent, to list at least one
    // available event element id. For example, a type with event support but an empty id list
    // leaves the events list and chooser disabled.
    manualEventsItem.refresh(models, model, commonParent, null);
    manualEventsItem.setEnabled(model != null && eventEnable);
    // A chooser reporting an error is left with its current enabled state.
    if (!eventEnable && !eventLayoutItem.hasError()) {
      eventLayoutItem.setEnabled(false);
    }
    // editable
    if (!isEditableProject) {
      // For a read-only project all items handled by refresh are made non-editable, including the
      // always-disabled grid chooser.
      gridLayoutItem.setEditable(false);
      unitLayoutItem.setEditable(false);
      manualAttributesItem.setEditable(false);
      attributeLayoutItem.setEditable(false);
      manualFieldsItem.setEditable(false);
      fieldLayoutItem.setEditable(false);
      manualEventsItem.setEditable(false);
      eventLayoutItem.setEditable(false);
    }
  }

  @Override
  protected boolean doEvaluateEditablePropertySection(final IMFElement model,
      IProject project) {
    // The section stays editable only if the base check passes and the selection belongs to the
    // viewer model.
    if (!super.doEvaluateEditablePropertySection(model, project))
      return false;
    // is contained in viewer model?
    return belongToViewerModel();
  }
}
