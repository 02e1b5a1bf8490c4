/*
 * Checks MoveElementCommand.canExecute over a small tree of proxy elements. Each proxy answers
 * only with a fixed parent and identity equality. A move of an item to another cell is allowed.
 * Moves onto the item itself, into its own child, or with the item as the third argument are
 * refused.
 */
package com.cyderex.ide.ui.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A layout item dragged in the layout tree moves only to a place outside itself.
 */
public class MoveElementCommandTest {

	private static IWebMLElement element(final IMFElement parent) {
		return (IWebMLElement) Proxy.newProxyInstance(IWebMLElement.class.getClassLoader(),
				new Class<?>[] { IWebMLElement.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// The parent is fixed when the proxy is built, so the tree is grid over
						// cell1 and cell2, with item under cell1 and nested under item.
						if ("getParentElement".equals(method.getName())) {
							return parent;
						}
						if ("equals".equals(method.getName())) {
							return proxy == args[0];
						}
						if ("hashCode".equals(method.getName())) {
							return System.identityHashCode(proxy);
						}
						// Every method other than these three answers null.
						return null;
					}
				});
	}

	@Test
	public void anItemMovesIntoAnotherPlaceButNotIntoItselfNorBeforeItself() {
		IWebMLElement grid = element(null);
		IWebMLElement cell1 = element(grid);
		IWebMLElement cell2 = element(grid);
		IWebMLElement item = element(cell1);
		IWebMLElement nested = element(item);

		// The parent chain of cell2 is cell2, grid, and it never reaches item, so the move is
		// allowed. The chain of nested is nested, item, cell1, grid and does contain item.
		assertTrue(new MoveElementCommand(item, cell2, null).canExecute());
		assertFalse(new MoveElementCommand(item, item, null).canExecute());
		assertFalse(new MoveElementCommand(item, nested, null).canExecute());
		assertFalse(new MoveElementCommand(item, cell2, item).canExecute());
	}
}
