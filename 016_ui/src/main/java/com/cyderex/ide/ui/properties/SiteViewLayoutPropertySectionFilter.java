/*
 * Accepts a model element for a section only when selecting "LinkedResource" on it yields an empty
 * list, so any linked resource rejects the element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import java.util.List;

public class SiteViewLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter {

  @Override
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    List<IMFElement> elements = model.selectElements("LinkedResource");
    return elements.isEmpty();
  }

}
