/*
 * Extends a property holder with what describes a service data provider type: its type string,
 * description, icon descriptors, named icon lookup, and whether several instances are allowed.
 */
package com.cyderex.ide.units.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IServiceDataProviderType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>>
    extends
      IPluginPropertyHolder<P, T, S> {

  public String getType();

  public ImageDescriptor getIconDescriptor();

  public ImageDescriptor getAddIconDescriptor();

  public String getDescription();

  public boolean canHaveMultipleInstances();

  public Image getIcon(String imageName);
}
