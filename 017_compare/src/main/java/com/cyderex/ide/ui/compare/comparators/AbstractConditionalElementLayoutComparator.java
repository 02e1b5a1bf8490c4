/*
 * Base for the conditional layout comparators. It always reports that property descriptors exist,
 * and it extends the inherited descriptor list with one more entry: a text descriptor keyed "."
 * and labelled "Script:".
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.AbstractDynamicComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.List;

abstract class AbstractConditionalElementLayoutComparator
  extends AbstractDynamicComparator
{
  public AbstractConditionalElementLayoutComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public final boolean hasPropertyDescriptors()
  {
    return true;
  }
  
  public final List<IPropertyDescriptor> getPropertyDescriptors()
  {
    // The script descriptor is appended after every inherited entry, so it is always last in the
    // returned list.
    List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
    
    propList.add(getCompareManager().getPropertyDescriptorFactory().createTextDescriptor(".", 
        "Script:", true));
    
    return propList;
  }
}
