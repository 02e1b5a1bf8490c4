/*
 * Comparator for IParameterDeclarations elements, set up by passing that model interface and the
 * compare manager to the static comparator base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFStaticComparator;
import com.cyderex.ide.model.IParameterDeclarations;

public final class ParameterDeclarationsComparator
  extends MFStaticComparator
{
  public ParameterDeclarationsComparator(IMFCompareManager compareManager)
  {
    super(IParameterDeclarations.class, compareManager);
  }
}
