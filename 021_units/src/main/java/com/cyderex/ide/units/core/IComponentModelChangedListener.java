/*
 * Callback that receives a batch of component model element deltas.
 */
package com.cyderex.ide.units.core;

public interface IComponentModelChangedListener {

	void componentModelChanged(ComponentModelChangedEvent event);

}
