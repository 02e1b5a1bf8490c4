/*
 * Edit-text double-click handler configured with "Message", "messageFile" and 0; its constructor
 * takes only the component type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.ide.units.core.ITopPluginType;

public final class EditMessageDoubleClickHandler extends
		AbstractEditTextDoubleClickHandler {

	public EditMessageDoubleClickHandler(
			ITopPluginType<?, ?, ?> componentType) {
		super(componentType, "Message", "messageFile", 0);
	}
}
