package com.cyderex.ide.units.core;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A nested element type that sits inside a top plugin type. R is bound to references of the same
 * family S, so a component sub-type's references can only point at component sub-types. Figure and
 * tree display orders are separate values, so the figure and the tree may order sub-types
 * differently.
 */
public interface ISubPluginType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>, R extends ISubPluginTypeReference<S>>
    extends
      IPluginPropertyHolder<P, T, S> {

  /**
   * @return the element's local name.
   */
  public String getElementName();

  /**
   * @return the element id's prefix.
   */
  public String getIdPrefix();

  /**
   * @return the element display name's prefix.
   */
  public String getNamePrefix();

  /**
   * Gets the <code>ImageDescriptor</code> of this <code>ISubPluginType</code>.
   * 
   * @return the SWT <code>ImageDescriptor</code> of this
   *         <code>ISubPluginType</code>.
   */
  public ImageDescriptor getIconDescriptor();

  /**
   * @return the list of <code>ISubPluginTypeReference</code> of this
   *         {@link ISubPluginType}.
   */
  public List<R> getSubPluginTypeReferences();

  /**
   * @return the <code>ISubPluginTypeReference</code> given its qualified name.
   */
  public R getSubPluginTypeReference(String qualifiedName);

  /**
   * @return the description of this <code>ISubPluginType</code>.
   */
  public String getDescription();

  /**
   * @return is this <code>ISubPluginType</code> allowed multiple times inside a
   *         PluginType.
   */
  public boolean isMultipleCardinality();

  /**
   * @return whether to ignore internationalization for this
   *         <code>ISubPluginType</code>.
   */
  public boolean ignoreI18N();

  /**
   * @return the preferred icon of this <code>ISubPluginType</code>.
   */
  public String getPreferredIcon();

  /**
   * @return the desired display order of this <code>ISubPluginType</code> in
   *         the layout editors figure.
   */
  public int getFigureDisplayOrder();

  /**
   * @return the desired display order of this <code>ISubPluginType</code> in
   *         the layout editors tree.
   */
  public int getTreeDisplayOrder();
}
