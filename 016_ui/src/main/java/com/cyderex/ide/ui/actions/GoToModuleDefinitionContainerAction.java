/*
 * Jumps to the given or selected module definition container itself, because the target XPath is
 * simply the element's own XPath. WebMLGoToWebModelElementAction does the navigation.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IModuleDefinitionContainer;

import org.eclipse.ui.IWorkbenchPart;

public final class GoToModuleDefinitionContainerAction extends WebMLGoToWebModelElementAction {
	public GoToModuleDefinitionContainerAction(IWorkbenchPart part) {
		super(part);
	}

	public GoToModuleDefinitionContainerAction(IWorkbenchPart part, IModuleDefinitionContainer element) {
		super(part, element);
	}

	@Override
	protected String computeTargetXPath(IMFElement model) {
		return model.getXPath();
	}
}
