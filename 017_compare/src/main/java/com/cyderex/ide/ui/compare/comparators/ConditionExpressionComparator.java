/*
 * Id-based comparator that adds one descriptor to the inherited list: a text element descriptor
 * keyed "TextValue" for ITextValue children and labelled "Expression".
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.ui.compare.properties.WebMLPropertyDescriptorFactory;

import java.util.List;

public final class ConditionExpressionComparator
  extends MFIdComparator
{
  public ConditionExpressionComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  
  public List<IPropertyDescriptor> getPropertyDescriptors()
  {
    List<IPropertyDescriptor> propList = super.getPropertyDescriptors();
    
    // The cast requires the compare manager's factory to be a WebMLPropertyDescriptorFactory; with
    // any other factory this line throws ClassCastException.
    propList.add(((WebMLPropertyDescriptorFactory)getCompareManager().getPropertyDescriptorFactory()).createTextElementDescriptor("TextValue", 
        ITextValue.class, "Expression", true));
    
    return propList;
  }
}
