/*
 * Edit-text double-click handler configured with "ScriptText", "script" and 1; its constructor
 * takes only the component type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.ide.units.core.ITopPluginType;

public final class EditScriptDoubleClickHandler extends
		AbstractEditTextDoubleClickHandler {

	public EditScriptDoubleClickHandler(
			ITopPluginType<?, ?, ?> componentType) {
		super(componentType, "ScriptText", "script", 1);
	}
}
