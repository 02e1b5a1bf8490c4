/*
 * Supplies the default actions for an expression editor desktop. Each call creates new add, edit
 * and delete actions bound to the given desktop, in that order.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionFactory implements ExpressionEditorDesktop.ActionFactory {

	@Override
	public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getEditingActions(ExpressionEditorDesktop desktop) {
		List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> actions = new ArrayList<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction>();
		actions.add(new AddExpressionAction(desktop));
		actions.add(new EditExpressionAction(desktop));
		actions.add(new DeleteItemAction(desktop));
		return actions;
	}

	@Override
	public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop desktop) {
		// No extra actions are offered, and this returns null rather than an empty list, so
		// callers have to handle null.
		return null;
	}

}
