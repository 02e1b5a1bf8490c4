/*
 * Exposes a components project type and a unit model, registers listeners for model changes, and
 * can be shut down.
 */
package com.cyderex.ide.units.core;

import com.cyderex.ide.components.core.ComponentsProjectType;

public interface IPluginsModelManager {
  public ComponentsProjectType getComponentsProjectType();

  public void shutdown();

  public IPluginModel getUnitModel();
  
  public void addModelChangedListener(IComponentModelChangedListener listener);
  
  public void removeModelChangedListener(IComponentModelChangedListener listener);

}
