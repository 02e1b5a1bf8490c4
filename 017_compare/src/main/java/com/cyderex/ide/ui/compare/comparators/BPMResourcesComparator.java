/*
 * Comparator for IBPMResources elements, configured by handing that model interface and the
 * compare manager to the static comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IBPMResources;

public final class BPMResourcesComparator
  extends MFStaticComparator
{
  public BPMResourcesComparator(IMFCompareManager compareManager)
  {
    super(IBPMResources.class, compareManager);
  }
}
