package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

/**
 * Makes the operand items of a desktop; operators and brackets are the desktop's own items.
 */
public abstract class AbstractDefaultItemFactory {

	/** A new operand item of the desktop, holding the value (appended to its content). */
	public abstract AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String newInputValue);
}
