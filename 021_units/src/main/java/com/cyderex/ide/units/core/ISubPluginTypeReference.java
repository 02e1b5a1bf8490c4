package com.cyderex.ide.units.core;

/**
 * Points at a sub-plugin type from inside another one. It has its own figure display order
 * alongside the referenced type's.
 */
public interface ISubPluginTypeReference<S extends ISubPluginType<?, ?, ?, ?>> extends
		IPluginModelElement {

	/**
	 * @return the local name of this <code>ISubPluginTypeReference</code>.
	 */
	public String getElementName();

	/**
	 * @return the path name of this <code>ISubPluginTypeReference</code>.
	 */
	public String getElementPathName();

	/**
	 * @return the referenced {@link ISubPluginType}.
	 */
	public S getReferencedSubPluginType();

	/**
	 * The desired display order of this reference in the layout editors
	 * figure.
	 * 
	 * @see ISubPluginType#getFigureDisplayOrder()
	 */
	public int getFigureDisplayOrder();
}
