/*
 * Dynamic comparator whose setElement forwards the element and project to the inherited setElement
 * with the attribute list "moduleId", "$POSITION$". It adds nothing else to its base.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;

import org.eclipse.core.resources.IProject;

public final class LayoutModuleComparator
  extends AbstractDynamicComparator
{
  public LayoutModuleComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public void setElement(IMFElement elem, IProject project)
  {
    super.setElement(elem, project, new String[] { "moduleId", "$POSITION$" });
  }
}
