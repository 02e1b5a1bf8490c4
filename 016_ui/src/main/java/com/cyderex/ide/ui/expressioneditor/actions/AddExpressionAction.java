/*
 * Toolbar action that asks the desktop to add a new expression item, passing the item last given
 * to setItem. Its title and tooltip come from the descriptor's title. It is always enabled,
 * because setItem enables it whatever the item.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

public class AddExpressionAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	private AbstractExpressionItem	item;

	public AddExpressionAction(ExpressionEditorDesktop desktop) {
		super("Add " + desktop.getExpressionDescriptor().getExpTitle(), desktop);
		setImageDescriptor(WebMLImages.ADD_EXPR.getDescriptor());
		setDisabledImageDescriptor(WebMLImages.ADD_EXPR_DIS.getDescriptor());
		setToolTipText("Add a new " + desktop.getExpressionDescriptor().getExpTitle() + " after the current selection");
		setItem(null);
	}

	@Override
	public void run() {
		try {
			// A remembered item can be disposed by the time the action runs; it is cleared first,
			// so addExpressionItem then receives null instead of a dead control.
			if (item != null
					&& item.isDisposed()) {
				setItem(null);
			}
			desktop.addExpressionItem(item);
			actionDone();
		} catch (Throwable e) {
			// Any failure is logged against the plugin bundle instead of reaching the UI.
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void setItem(AbstractExpressionItem item) {
		this.item = item;
		setEnabled(true);
	}

}
