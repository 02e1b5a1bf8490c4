/*
 * Plugin model element holding one enum choice as a value and label.
 */
package com.cyderex.ide.units.core;

public interface IEnumItem extends IPluginModelElement {

	String getValue();

	String getLabel();

}
