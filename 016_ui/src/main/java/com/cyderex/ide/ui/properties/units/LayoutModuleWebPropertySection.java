/*
 * Lays out the property sheet section for layout modules in the web desktop viewer model. It
 * differs from the mobile module section only by a grid chooser placed before the frame chooser.
 * createControls builds every item in one grid, each with an external editor count of 3. refresh
 * does nothing, so, unlike the web component section, the grid chooser is never disabled. The
 * section is editable only when the base check passes and the selection belongs to the viewer
 * model.
 */
package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.properties.AbstractLayoutPropertySection;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * PropertySection for layout modules in the
 * web desktop viewer model.
 */
public final class LayoutModuleWebPropertySection extends AbstractLayoutPropertySection {

  /**
   * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
   *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
   */
  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    // The base section's controls must exist before this section's own grid composite is added.
    super.createControls(parent, aTabbedPropertySheetPage);
    
    // Items create their widgets in this composite, so call order fixes the row order.
    final Composite gridComposite = 
        getWidgetHelper().createMainGridComposite(parent);

    // ID
    int externalEditorsCount = 3;
    // All items here share the count of 3.
    createLabelPropertyItem(gridComposite, externalEditorsCount);
    
    // Style
    createStylePropertyItem(gridComposite, externalEditorsCount);
    
    // Grid
    createElementLayoutPropertyItem(
        gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
    
    // Frame
    createElementLayoutPropertyItem(
        gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
    
    // Cell
    createElementLayoutPropertyItem(
        gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
    
    // Attribute
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE,
        externalEditorsCount);
    
    // Field
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD,
        externalEditorsCount);
    
    // Event
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT,
        externalEditorsCount);
    
    // CSS Class
    createStyleClassPropertyItem(gridComposite, externalEditorsCount);
  }
  
  /**
   * @see com.cyderex.ide.ui.properties.AbstractLayoutPropertySection#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.model.query.AbstractLayoutModelExplorer)
   */
  @Override
  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      AbstractLayoutModelExplorer<?> layoutHelper) {
    // nothing
  }

  @Override
  protected boolean doEvaluateEditablePropertySection(final IMFElement model,
      IProject project) {
    // A false base result ends the check at once; otherwise editing depends on viewer model
    // membership.
    if (!super.doEvaluateEditablePropertySection(model, project))
      return false;
    // is contained in viewer model?
    return belongToViewerModel();
  }
}
