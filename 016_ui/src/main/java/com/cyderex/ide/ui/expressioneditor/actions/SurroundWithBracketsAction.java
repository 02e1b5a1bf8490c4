/*
 * Wraps the selected items in brackets by passing the desktop's first and last selected items to
 * the static surroundWithBrackets.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;

public class SurroundWithBracketsAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	public SurroundWithBracketsAction(ExpressionEditorDesktop desktop) {
		super("Surround with Brackets", desktop);
		setImageDescriptor(WebMLImages.ADD_EXPR_BRACKET.getDescriptor());
		setDisabledImageDescriptor(WebMLImages.ADD_EXPR_BRACKET_DIS.getDescriptor());
		setToolTipText("Surround the current selection with brackets");
	}

	@Override
	public void run() {
		try {
			List<AbstractEditorItem> sel = desktop.getSelection();
			// An empty selection returns before actionDone is called.
			if (sel.isEmpty()) {
				return;
			}
			// Only the first and last entries are passed, so the order of the selection list
			// decides which items bound the brackets.
			ExpressionEditorDesktop.surroundWithBrackets(sel.get(0), sel.get(sel.size() - 1));
			actionDone();
		} catch (Throwable e) {
			Logs.logError(e, null, WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public void setItem(AbstractExpressionItem item) {
	}

}
