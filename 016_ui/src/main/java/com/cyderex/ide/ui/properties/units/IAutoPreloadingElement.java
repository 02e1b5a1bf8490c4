package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;

/** Plug-in property item that can fill a model element by itself. */
public interface IAutoPreloadingElement extends IPluginPropertyItem {

  /**
   * Writes into elem the values this item derives by itself.
   */
  public void fill(IMFElement elem);

}
