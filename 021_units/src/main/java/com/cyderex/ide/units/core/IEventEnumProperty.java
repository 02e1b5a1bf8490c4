/*
 * Event property that also exposes a list of enum items.
 */
package com.cyderex.ide.units.core;

public interface IEventEnumProperty extends IEventProperty, IEnumPluginProperty<IEventProperty.Type> {
}
