/*
 * Adds a parameter to a jump event, and is enabled only when the single selected model is a
 * backward jump event.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IJumpBackEventParameter;
import com.cyderex.ide.model.IJumpEvent;

public final class AddJumpBackEventParameterCommand extends
		AddGenericElementSelectionCommand {

	public AddJumpBackEventParameterCommand(String modelId) {
		super(modelId, IJumpBackEventParameter.class);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#canExecute()
	 */
	@Override
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		// Forward jump events are rejected even though they have the same type.
		if (model instanceof IJumpEvent && ((IJumpEvent) model).isBackward()) {
			return true;
		}
		return false;
	}

}
