/*
 * Section filter bound to the READ data service method type, which is passed to its base
 * constructor.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.core.DataServiceMethodType;

public final class ReadServiceMethodPropertySectionFilter extends
    AbstractServiceMethodPropertySectionFilter {
  
  public ReadServiceMethodPropertySectionFilter() {
    super(DataServiceMethodType.READ);
  }
  
}
