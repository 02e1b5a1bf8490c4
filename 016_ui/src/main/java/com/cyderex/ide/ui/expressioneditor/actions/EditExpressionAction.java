/*
 * Opens the expression editor of the item last given to setItem. The action is enabled only while
 * that item is non-null.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

public class EditExpressionAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	private AbstractExpressionItem	item;

	public EditExpressionAction(ExpressionEditorDesktop desktop) {
		super("Edit", desktop);
		setImageDescriptor(WebMLImages.EDIT_EXPR.getDescriptor());
		setDisabledImageDescriptor(WebMLImages.EDIT_EXPR_DIS.getDescriptor());
		setToolTipText("Edit the current selection");
		setItem(null);
	}

	@Override
	public void run() {
		try {
			// With no item, run only calls actionDone. A disposed item is cleared, which also
			// disables the action, and no editor opens.
			if (item != null) {
				if (item.isDisposed()) {
					setItem(null);
				} else {
					item.editExpression();
				}
			}
			actionDone();
		} catch (Throwable e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void setItem(AbstractExpressionItem item) {
		this.item = item;
		setEnabled(item != null);
	}

}
