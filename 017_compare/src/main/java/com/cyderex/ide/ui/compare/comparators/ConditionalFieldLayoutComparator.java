/*
 * Conditional layout comparator whose setElement passes the attribute list "fieldLayout",
 * "$POSITION$" to the inherited setElement. The base class supplies the "Script:" descriptor.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

public final class ConditionalFieldLayoutComparator
  extends AbstractConditionalElementLayoutComparator
{
  public ConditionalFieldLayoutComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public void setElement(IMFElement elem, IProject project)
  {
    super.setElement(elem, project, new String[] { "fieldLayout", "$POSITION$" });
  }
}
