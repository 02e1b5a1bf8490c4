/*
 * Shared setup for the layout sub-unit comparators. setElement hands the inherited setElement a
 * fixed five-entry attribute list, and the subclass supplies only the third name through
 * getBaseAttributeName.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;
import com.cyderex.ide.model.ILayoutComponent;

import org.eclipse.core.resources.IProject;

abstract class AbstractLayoutSubUnitComparator
  extends AbstractDynamicComparator
{
  public AbstractLayoutSubUnitComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  protected abstract String getBaseAttributeName();
  
  public final void setElement(IMFElement elem, IProject project)
  {
    // The last entry depends on the parent: "$NOATTRIBUTE$" when the parent element is an
    // ILayoutComponent, otherwise "$POSITION$".
    super.setElement(elem, project, 
    
      new String[] { "componentId", "panelId", getBaseAttributeName(), "eventType", (elem.getParentElement() instanceof ILayoutComponent) ? 
      "$NOATTRIBUTE$" : "$POSITION$" });
  }
}
