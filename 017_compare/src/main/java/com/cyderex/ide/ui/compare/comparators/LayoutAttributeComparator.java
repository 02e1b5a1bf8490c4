/*
 * Layout sub-unit comparator that supplies "attribute" as the third entry of its base class's
 * attribute list.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

public final class LayoutAttributeComparator
  extends AbstractLayoutSubUnitComparator
{
  public LayoutAttributeComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  protected String getBaseAttributeName()
  {
    return "attribute";
  }
}
