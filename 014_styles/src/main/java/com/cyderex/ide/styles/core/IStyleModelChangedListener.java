/*
 * Callback that receives style model changes as a StyleModelChangedEvent.
 */
package com.cyderex.ide.styles.core;

public interface IStyleModelChangedListener {
	
	void styleModelChanged(StyleModelChangedEvent event);

}
