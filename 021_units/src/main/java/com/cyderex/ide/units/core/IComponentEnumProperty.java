/*
 * Component property that also exposes a list of enum items.
 */
package com.cyderex.ide.units.core;

public interface IComponentEnumProperty extends IComponentProperty, IEnumPluginProperty<IComponentProperty.Type> {
}
