/*
 * When a graph node for a port definition reference is double-clicked, a GoToPortDefinitionAction
 * opens the referenced definition from the active workbench part.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.GoToPortDefinitionAction;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;

import org.eclipse.gef.NodeEditPart;

public final class ReferencingPortDoubleClickHandler implements IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler {

	@Override
	public boolean handleDoubleClick(final NodeEditPart editPart, final IMFDoubleClickHandler.IGraphNodeRequest request) {
		// This cast is outside the try, so a model that is not an IMFElement propagates; errors
		// from the action are logged and the click is still reported as handled.
		final IMFElement referencingElement = (IMFElement)editPart.getModel();
		try {
			final WebMLGoToWebModelElementAction action = new GoToPortDefinitionAction(Workbenches.getActivePart(), (IPortDefinitionReference)referencingElement);
			action.run();
		}
		catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		return true;
	}
	
}
