/*
 * Connection action that is enabled only when the superclass's enabling test passes and canJoin
 * accepts the selected model element, with null as the second argument.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddParameterFlowAction extends AbstractConnectionAction {
	
	AbstractAddParameterFlowAction(IWorkbenchPart part, String toolName) {
		super(part, toolName);
	}

	protected final boolean calculateEnabled() {
		if (!super.calculateEnabled()) {
			return false;
		}
		IMFElement sourceModel = SelectionHelper.getModelElement(getSelection(), true);
		return canJoin(sourceModel, null);
	}
}
