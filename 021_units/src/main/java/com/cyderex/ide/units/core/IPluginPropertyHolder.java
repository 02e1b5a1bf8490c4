package com.cyderex.ide.units.core;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Shared contract for elements that own plugin properties and sub-plugin types. P, T and S fix the
 * property, top-type and sub-type classes that a holder returns.
 */
public interface IPluginPropertyHolder<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>>
    extends
      IPluginModelElement {
  public String getQualifiedName();

  public String getLabel();

  public String getDefaultLabel();

  public boolean canBeNamed();

  public Image getIcon();

  /**
   * @return the set of properties of this <code>IPluginPropertyHolder</code>.
   */
  public List<P> getProperties();

  /**
   * @return the set of properties of the given <code>kind</code> for this <code>IPluginPropertyHolder</code>.
   */
  public List<P> getProperties(IPluginProperty.IPropertyType kind);

  /**
   * @return the set of sub PluginTypes for this <code>IPluginPropertyHolder</code>.
   */
  public List<S> getSubPluginTypes();

  /**
   * @return the <code>ISubPluginType</code> having the given <code>qualifiedName</code>.
   */
  public S getSubPluginType(String qualifiedName);

  /**
   * @return the enabling condition script for this <code>IPluginPropertyHolder</code>.
   */
  public String getIsEnabledScript();

  /**
   * @return the <code>UnitProject</code> containing this <code>IPluginPropertyHolder</code>.
   */
  public IUnitProject getUnitProject();

  /**
   * @return the path name of this <code>IPluginPropertyHolder</code>.
   */
  public String getPathName();

  /**
   * Returns a Collection rather than a List, so callers cannot look up entries by position as they
   * can with getSubPluginTypes.
   */
  public Collection<S> getAllSubPluginTypes();

  /**
   * @return the <code>ITopPluginType</code> containing this <code>IPluginPropertyHolder</code>.
   */
  public T getTopPluginType();
  
  public String getCustomPluginLabelProvider();
}
