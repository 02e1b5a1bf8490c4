/*
 * Lays out the layout property rows for a site view by calling the superclass factory helpers in a
 * fixed order. The order runs from the style, page layout and layout manager, through grid, frame,
 * cell, attribute, field and event layouts, to the error, expire and login style pages and the
 * component configuration. The rows appear in that order because SWT keeps children in creation
 * order. refresh does nothing here.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SiteViewLayoutPropertySection extends AbstractLayoutPropertySection {

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);

    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

    // Each item here takes three external editors, where the other property sections pass one.
    final int externalEditorsCount = 3;

    createStylePropertyItem(gridComposite, externalEditorsCount);

    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
    createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);

    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
    createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);

    // One style page row is created for each page type: error, expire and login.
    createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR, externalEditorsCount);
    createStylePagePropertyItem(gridComposite, IStylePage.Type.EXPIRE, externalEditorsCount);
    createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN, externalEditorsCount);
    
    createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
  }

  /**
   * The body is empty, so this section adds no work of its own when the selection changes.
   */
  @Override
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
  }

}
