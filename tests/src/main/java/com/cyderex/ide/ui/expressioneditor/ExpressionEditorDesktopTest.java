/*
 * Drives the expression editor desktop with stub items. An expression is read in, its items are
 * selected and moved or deleted through the editor's actions, and the result is read back as text
 * or as tokens. The @Before builds a desktop for a "Term" descriptor whose operators "+" and "-"
 * carry the labels "plus" and "minus". The listener keeps the latest error message in a field, and
 * the item factory makes items whose only behaviour is to flag an empty value. Each test selects
 * items through select, which clears the old selection and then notifies the desktop.
 */
package com.cyderex.ide.ui.expressioneditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.ui.expressioneditor.actions.DefaultActionFactory;
import com.cyderex.ide.ui.expressioneditor.actions.DeleteItemAction;
import com.cyderex.ide.ui.expressioneditor.actions.MoveAction;
import com.cyderex.ide.ui.expressioneditor.items.AbstractDefaultItemFactory;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The expression editor of the derivation and selection-expression dialogs: an
 * expression read into items, edited by the editor's actions and written back.
 */
public class ExpressionEditorDesktopTest {

	private Shell shell;

	private ExpressionEditorDesktop desktop;

	/**
	 * The latest error message, or null once the listener reports a message that is not an error.
	 */
	private String message;

	@Before
	public void open() {
		shell = new Shell(Display.getDefault());
		ExpressionItemDescriptor descriptor = new ExpressionItemDescriptor("Term", new String[] { "+", "-" },
				new String[] { "plus", "minus" }, null);
		desktop = new ExpressionEditorDesktop(shell, descriptor, new ExpressionEditorDesktop.ExpressionItemListener() {
			public void itemChanged(boolean changed) {
			}

			public void setMessage(String newMessage, int newType) {
				// Non-error messages clear the field, so a null value means the expression is
				// valid.
				message = newType == IMessageProvider.ERROR ? newMessage : null;
			}
		}, null, null, new DefaultActionFactory(), new AbstractDefaultItemFactory() {
			// The items draw nothing; only their value and validation take part in these tests.
			@Override
			public AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop d, String value) {
				return new AbstractExpressionItem(d, value) {
					protected void initialize(Composite mainComposite) {
					}

					protected void updateTextLabel() {
					}

					protected Control getEditorControl() {
						return null;
					}

					protected int getValidationMessageType() {
						// An empty value is an error, which is why a term added without a value
						// yields "Invalid Term".
						return getValue().length() == 0 ? IMessageProvider.ERROR : IMessageProvider.NONE;
					}
				};
			}
		}, false);
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * The selection is cleared first, so only the item at the index stays selected.
	 */
	private void select(int index) {
		desktop.clearSelection();
		desktop.getItems().get(index).select(true);
		desktop.selectionChanged();
	}

	@Test
	public void readsEditsAndWritesTheExpression() {
		desktop.start("a + ( b - c )");
		// There are seven tokens: a, +, (, b, -, c and ).
		assertEquals(7, desktop.getItems().size());
		assertEquals("a + ( b - c )", desktop.getResult());
		// Token 1 is "+", and the result tokens carry its label rather than its text.
		assertEquals("plus", desktop.getResultAsToken().get(1).label);

		// moving the bracketed group left swaps it with "a", the operator stays between
		select(2);
		// Indices 2 to 6 hold the bracketed group "( b - c )".
		List<AbstractEditorItem> group = desktop.getItems().subList(2, 7);
		for (AbstractEditorItem item : group) {
			item.select(true);
		}
		desktop.selectionChanged();
		MoveAction left = new MoveAction(false, desktop);
		// The move targets the single item "a" at index 0, and the whole group swaps places with
		// it.
		left.setItemData(desktop.getItems().subList(0, 1), null);
		left.run();
		assertEquals("( b - c ) + a", desktop.getResult());

		// deleting "b" leaves no operator next to the bracket
		select(1);
		new DeleteItemAction(desktop).run();
		assertEquals("( c ) + a", desktop.getResult());

		// deleting "c" empties the brackets, which go with it, and then the leading operator
		select(1);
		new DeleteItemAction(desktop).run();
		assertEquals("a", desktop.getResult());
	}

	@Test
	public void newTermIsJoinedByTheFirstOperatorAndTermsNeedAnOperator() {
		desktop.start("a");
		// Passing null adds an empty term, joined to "a" by the first operator, "+", which gives
		// three items.
		AbstractExpressionItem added = desktop.addExpressionItem(null);
		assertEquals(3, desktop.getItems().size());
		assertTrue(message.startsWith("Invalid Term"));
		added.setValue("b");
		// The new value is only seen once the change is fired.
		desktop.fireItemChanged(added);
		assertEquals("a + b", desktop.getResult());
		assertEquals(null, message);

		// without the operator the two terms are an error
		select(1);
		// Index 1 is the "+" between the two terms.
		new DeleteItemAction(desktop).run();
		assertEquals("a b", desktop.getResult());
		assertTrue(message.startsWith("Missing operator"));
	}
}
