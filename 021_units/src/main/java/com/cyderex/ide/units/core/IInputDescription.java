/*
 * Plugin model element giving an input's name and description.
 */
package com.cyderex.ide.units.core;

public interface IInputDescription extends IPluginModelElement {

	String getName();

	String getDescription();

}
