/*
 * Comparator for IOperations elements, set up by passing that model interface and the compare
 * manager to the static comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IOperations;

public final class OperationsComparator
  extends MFStaticComparator
{
  public OperationsComparator(IMFCompareManager compareManager)
  {
    super(IOperations.class, compareManager);
  }
}
