/*
 * Plugin property whose choices are given as a list of enum items.
 */
package com.cyderex.ide.units.core;

import java.util.List;

public interface IEnumPluginProperty<T extends IPluginProperty.IPropertyType> extends IPluginProperty<T> {

	List<IEnumItem> getItems();

}
