/*
 * Layout sub-unit comparator that supplies "event" as the third entry of its base class's
 * attribute list.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

public final class LayoutEventComparator
  extends AbstractLayoutSubUnitComparator
{
  public LayoutEventComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  protected String getBaseAttributeName()
  {
    return "event";
  }
}
