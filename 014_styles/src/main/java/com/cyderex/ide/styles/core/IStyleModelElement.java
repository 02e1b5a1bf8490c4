/*
 * Base for style model nodes, linking each to its model and parent.
 */
package com.cyderex.ide.styles.core;

public interface IStyleModelElement {
	IStyleModel getStyleModel();
	
	IStyleModelElement getParent();

}
