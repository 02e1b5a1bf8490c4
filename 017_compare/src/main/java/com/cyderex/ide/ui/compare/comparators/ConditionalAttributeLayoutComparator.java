/*
 * Conditional layout comparator whose setElement forwards the element and project with the
 * attribute list "attributeLayout", "$POSITION$". Its "Script:" descriptor comes from the base
 * class.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

public final class ConditionalAttributeLayoutComparator
  extends AbstractConditionalElementLayoutComparator
{
  public ConditionalAttributeLayoutComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public void setElement(IMFElement elem, IProject project)
  {
    super.setElement(elem, project, new String[] { "attributeLayout", "$POSITION$" });
  }
}
