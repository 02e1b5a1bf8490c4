package com.cyderex.ide.units.core;

/**
 * The sub-component type under its 5.x name; every sub-component type is one.
 */
public interface ISubUnitType extends ISubComponentType {
}
