/*
 * Single-method callback that receives a ComponentsModelChangedEvent from whatever notifies it.
 */
package com.cyderex.ide.components.core;

public interface IComponentsModelChangedListener {
    public void componentsModelChanged(ComponentsModelChangedEvent event);
}
