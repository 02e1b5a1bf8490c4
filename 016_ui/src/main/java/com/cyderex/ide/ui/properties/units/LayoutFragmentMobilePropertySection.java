package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.LayoutFragmentHelper;
import com.cyderex.ide.core.operations.LayoutFragmentClipboardHandler;
import com.cyderex.ide.model.ILayoutFragment;
import com.cyderex.ide.ui.properties.AbstractLayoutPropertySection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * PropertySection for {@link ILayoutFragment}s in the
 * web mobile viewer model.
 */
public final class LayoutFragmentMobilePropertySection extends AbstractLayoutPropertySection {

  /**
   * Created in createControls and filled by refresh, which therefore needs the controls to exist
   * first.
   */
  private TextFieldPropertyItem typeItem;

  /**
   * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
   *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
   */
  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    // Base controls come first; the fragment's own rows follow in a new grid composite.
    super.createControls(parent, aTabbedPropertySheetPage);
    
    final Composite gridComposite = 
        getWidgetHelper().createMainGridComposite(parent);

    // Both items in this section receive a count of 0.
    int externalEditorsCount = 0;

    // type
    typeItem = new TextFieldPropertyItem(LayoutFragmentClipboardHandler.TYPE_PROPERTY, 
        true, externalEditorsCount);
    // The type row is bound to the fragment clipboard handler's type property and placed above the
    // CSS class row.
    typeItem.createControls(gridComposite, this);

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
    // The cast assumes the selected model is an ILayoutFragment; any other element type throws a
    // ClassCastException.
    ILayoutFragment layoutFragment = (ILayoutFragment) model; 
    
    // type
    LayoutFragmentHelper.LayoutFragmentType layoutFragmentType = layoutFragment.getType();
    // A recognised type is shown through the shared label provider, so it matches labels
    // elsewhere.
    if (layoutFragmentType != null) {
      typeItem.setText(WebMLElementLabelProvider.getFragmentTypeLabel(layoutFragmentType));
    } else {
      // When getType returns null, the raw "@type" attribute is shown wrapped between '?' and '@'.
      // For example, an attribute value of xyz shows as ?xyz@.
      typeItem.setText("?" + layoutFragment.valueOf("@type") + '@');
    }
  }
  
  /**
   * Editing needs the base check to pass and the selection to lie inside the viewer model.
   */
  @Override
  protected boolean doEvaluateEditablePropertySection(final IMFElement model,
      IProject project) {
    if (!super.doEvaluateEditablePropertySection(model, project))
      return false;
    // is contained in viewer model?
    return belongToViewerModel();
  }
}
