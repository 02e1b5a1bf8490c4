/*
 * Comparator for IDomainModel elements, set up by passing that model interface and the compare
 * manager to the static comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IDomainModel;

public final class DomainModelComparator
  extends MFStaticComparator
{
  public DomainModelComparator(IMFCompareManager compareManager)
  {
    super(IDomainModel.class, compareManager);
  }
}
