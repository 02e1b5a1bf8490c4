/*
 * Wraps a GEF ActionRegistry as an Iterable so its actions can be walked with a for-each loop.
 */
package com.cyderex.commons.eclipse.gef.actions;

import java.util.Iterator;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;

public class ActionRegistries {

	protected ActionRegistries() {
	}

	/** The registry's actions, read afresh on each iteration. */
	public static Iterable<IAction> actionIterable(final ActionRegistry registry) {
		return new Iterable<IAction>() {
			@SuppressWarnings("unchecked")
			public Iterator<IAction> iterator() {
				// Each iterator() call asks the registry again, so actions added between loops are
				// seen.
				return registry.getActions();
			}
		};
	}
}
