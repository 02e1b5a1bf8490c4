package com.cyderex.ide.units.core;

/**
 * The component property under its 5.x name; every component property is one.
 */
public interface IUnitProperty extends IComponentProperty {
}
