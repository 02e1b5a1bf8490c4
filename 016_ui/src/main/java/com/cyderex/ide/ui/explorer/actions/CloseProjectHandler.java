/*
 * Handler that passes the explorer view class and the workbench's close-resource action id to its
 * superclass, adding nothing else.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.ActionWrapperHandler;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

public final class CloseProjectHandler extends ActionWrapperHandler {

	public CloseProjectHandler() {
		super(WRExplorerView.class, "org.eclipse.ui.CloseResourceAction");
	}

}
