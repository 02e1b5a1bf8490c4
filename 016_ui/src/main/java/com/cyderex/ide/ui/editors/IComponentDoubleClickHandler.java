/*
 * Callback invoked with a double-clicked GEF edit part that returns a boolean.
 */
package com.cyderex.ide.ui.editors;

import org.eclipse.gef.EditPart;

public interface IComponentDoubleClickHandler {

    boolean handleDoubleClick(EditPart editPart);
}
