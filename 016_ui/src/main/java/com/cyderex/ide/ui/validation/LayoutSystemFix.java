/*
 * Regenerates a page's layout by converting it with the UI layout system whose name matches the
 * page's current layout system. The resulting command is queued only when it exists and can
 * execute.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

final class LayoutSystemFix extends AbstractWRFix {

	private static final long serialVersionUID = -5312560339201154179L;

	protected LayoutSystemFix() {
		super("Fix layout");
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
        // The element must be an IGenericPanelLike; anything else fails with ClassCastException.
        final IGenericPanelLike page = (IGenericPanelLike) element;
        final ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page);
        final String currentLayoutSystemName = layoutSystem.getName();
        // The core layout system is looked up only to get its name, which serves as the key into
        // the UI-side manager.
        final IUILayoutSystem<?> uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(currentLayoutSystemName);
        final Command cmd = uiLayoutSystem.convert(page, true);
        if (cmd != null && cmd.canExecute()) {
            compoundCommand.add(cmd);
        }
	}

}
