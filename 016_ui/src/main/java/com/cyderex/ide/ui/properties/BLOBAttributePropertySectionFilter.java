/*
 * Shows the BLOB attribute section only for attribute elements whose @type equals the BLOB
 * attribute type name; other elements, and attributes of other types, are rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;

/**
 * Property section filter for blob attribute. 
 * 
 */
public class BLOBAttributePropertySectionFilter extends WebMLBulkPropertySectionFilter {

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
    if (model instanceof IAttribute) {
      return ((IAttribute) model).valueOf("@type").equals(DomainModelHelper.AttributeType.BLOB.getName());
    }
    return false;
  }

}
