/*
 * Adds a landing event parameter, and is enabled only when the single selected model is a landing
 * event.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;

public final class AddLandingEventParameterCommand extends
		AddGenericElementSelectionCommand {

	public AddLandingEventParameterCommand(String modelId) {
		super(modelId, ILandingEventParameter.class);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.gef.commands.Command#canExecute()
	 */
	@Override
	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		if (model instanceof ILandingEvent) {
			return true;
		}
		return false;
	}

}
