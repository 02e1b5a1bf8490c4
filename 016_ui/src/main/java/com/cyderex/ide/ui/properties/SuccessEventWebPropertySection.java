/*
 * Property section for a success event in the web model. It takes its grid and refresh from the
 * generic action-event web section. Its only addition is a success-specific port definition
 * reference item, created through the factory method the base class declares.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.SuccessPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class SuccessEventWebPropertySection extends
    AbstractActionEventWebPropertySection<ISuccessEvent> {

  public SuccessEventWebPropertySection() {
    super(1);
  }

  /**
   * Adds no controls of its own; the whole grid comes from the base class.
   */
  @Override
  protected void fillGridComposite(Composite gridComposite,
      int externalEditorsCount,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.fillGridComposite(gridComposite, externalEditorsCount,
        aTabbedPropertySheetPage);
  }

  @Override
  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // All values come from the inherited refresh, which receives every argument unchanged.
    super.refresh(models, model, commonParent, isEditableProject, rootElement,
        referencedProjects);
  }

  /**
   * Package-private hook that returns a new item on each call, typed for ISuccessEvent.
   */
  @Override
  AbstractPortDefinitionReferencePropertyItem<?, ISuccessEvent> createPortDefinitionReferencePropertyItem(
      int externalEditorsCount) {
    return new SuccessPortDefinitionReferencePropertyItem(externalEditorsCount);
  }
}
