/*
 * Comparator for IGeneralization elements, set up by passing that interface and the compare
 * manager to the static comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IGeneralization;

public final class GeneralizationComparator
  extends MFStaticComparator
{
  public GeneralizationComparator(IMFCompareManager compareManager)
  {
    super(IGeneralization.class, compareManager);
  }
}
