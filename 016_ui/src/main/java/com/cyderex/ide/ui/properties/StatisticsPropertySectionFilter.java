/*
 * Filter for the statistics section: it returns false when the inherited bulk check fails, and it
 * also returns false when that check passes.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

public final class StatisticsPropertySectionFilter extends
    WebMLBulkPropertySectionFilter {

  @Override
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    if (!super.evaluateModel(model, descriptor)) {
      return false;
    }
    return false;
  }
}
