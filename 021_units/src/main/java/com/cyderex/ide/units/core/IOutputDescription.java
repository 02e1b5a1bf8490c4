/*
 * Plugin model element giving an output's name and description.
 */
package com.cyderex.ide.units.core;

public interface IOutputDescription extends IPluginModelElement {

	String getName();

	String getDescription();
}
