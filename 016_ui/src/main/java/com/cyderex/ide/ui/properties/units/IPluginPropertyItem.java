package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;

import java.util.List;

/**
 * Interface to be implemented by all refreshable UI elements that handle the MODEL property items.
 */
public interface IPluginPropertyItem extends IPropertyItem {

  /**
   * The property sets shown always pass null as data.
   */
  public void refresh(
                      List<IMFElement> models,
                      IMFElement model,
                      IMFElement commonParent,
                      Object data);

  /**
   * Returning false disables the item after refresh, on top of the property's own enabled check.
   */
  public boolean isEnabled(
                           List<IMFElement> models,
                           IMFElement model,
                           IMFElement commonParent,
                           boolean isEditableProject);

}
