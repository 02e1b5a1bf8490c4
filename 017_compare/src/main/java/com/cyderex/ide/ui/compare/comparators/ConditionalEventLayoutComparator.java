/*
 * Conditional layout comparator whose setElement passes the attribute list "eventLayout",
 * "$POSITION$" to the inherited setElement. The base class adds the "Script:" descriptor.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

public final class ConditionalEventLayoutComparator
  extends AbstractConditionalElementLayoutComparator
{
  public ConditionalEventLayoutComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public void setElement(IMFElement elem, IProject project)
  {
    super.setElement(elem, project, new String[] { "eventLayout", "$POSITION$" });
  }
}
