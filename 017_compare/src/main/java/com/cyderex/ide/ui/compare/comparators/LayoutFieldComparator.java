/*
 * Layout sub-unit comparator that supplies "field" as the third entry of its base class's
 * attribute list.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

public final class LayoutFieldComparator
  extends AbstractLayoutSubUnitComparator
{
  public LayoutFieldComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  protected String getBaseAttributeName()
  {
    return "field";
  }
}
