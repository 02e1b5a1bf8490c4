/*
 * Builds the property descriptor list for plugin-based components once and then caches it. The
 * first getPropertyDescriptors call fills it in this order: the id descriptor, then any
 * descriptors a subclass adds, then plugin descriptors from the factory. The factory is given the
 * ids already present. A "name" descriptor is dropped unless the element's plugin property holder
 * says the element can be named.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareHelper;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.compare.properties.WebMLPropertyDescriptorFactory;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class AbstractPluginComponentComparator
  extends MFIdComparator
{
  public AbstractPluginComponentComparator(IMFCompareManager compareManager)
  {
    super(compareManager);
  }
  

  /**
   * Null until first requested. Nothing here resets it, so once it is filled it is never rebuilt
   * for a later element or project.
   */
  private List<IPropertyDescriptor> descriptors;
  
  private final void checkInit()
  {
    if (descriptors == null)
    {
      descriptors = new ArrayList<IPropertyDescriptor>();
      
      fillDescriptors(descriptors);
    }
  }
  
  /**
   * Subclass hook that runs after the id descriptor and before the plugin descriptors; it does
   * nothing by default.
   */
  protected void addBaseDescriptors(List<IPropertyDescriptor> descriptors) {}
  
  private final void fillDescriptors(List<IPropertyDescriptor> descriptors)
  {
    // The cast requires the manager's factory to be a WebMLPropertyDescriptorFactory and throws
    // ClassCastException otherwise.
    WebMLPropertyDescriptorFactory propertyDescriptorFactory = (WebMLPropertyDescriptorFactory)getCompareManager().getPropertyDescriptorFactory();
    

    descriptors.add(propertyDescriptorFactory.getIdDescriptor());
    
    addBaseDescriptors(descriptors);
    // Collects the ids of the id and subclass descriptors so that the factory call below receives
    // them.
    Set<String> alreadyAddedDescriptors = new HashSet<String>();
    for (IPropertyDescriptor descriptor : descriptors) {
      alreadyAddedDescriptors.add(descriptor.getId());
    }
    ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(getProject());
    descriptors.addAll(propertyDescriptorFactory.createPluginPropertyDescriptors(getElement(), this, 
      alreadyAddedDescriptors, getProject()));
    
    IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getPluginPropertyHolder(getElement(), componentsProjectType);
    // A missing holder yields null, which the check below treats like false, so the name
    // descriptor is removed.
    Boolean canBeNamed = propertyHolder != null ? Boolean.valueOf(propertyHolder.canBeNamed()) : null;
    if (!Boolean.TRUE.equals(canBeNamed)) {
      for (Iterator<IPropertyDescriptor> i = descriptors.iterator(); i.hasNext();) {
        IPropertyDescriptor descr = i.next();
        if ("name".equals(descr.getId()))
        {
          i.remove();
          // Only the first descriptor with id "name" is removed.
          break;
        }
      }
    }
  }
  
  public final boolean hasPropertyDescriptors()
  {
    return !MFCompareHelper.getPropertyDescriptorsWithIgnoreWhiteSpace(this).isEmpty();
  }
  
  public List<IPropertyDescriptor> getPropertyDescriptors()
  {
    checkInit();
    return descriptors;
  }
}
