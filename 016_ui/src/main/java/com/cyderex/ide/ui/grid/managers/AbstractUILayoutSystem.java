package com.cyderex.ide.ui.grid.managers;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;

/**
 * A layout system has two purpose:
 * <ol>
 * <li>It provides a non UI abstraction of the layout system we are talking about (like token, columns, etc etc). It's defines in the
 * actual {@link ILayoutSystem} for lack of a better name.
 * <li>It provides an interface to UI management of a layout system.
 * </ol>
 * {@link AbstractUILayoutSystem} is a base class for the second purpose.
 * <p>
 * This thing here is a glorified factory for {@link AbstractViewPageConfiguration}.
 *
 * @param <LS> the {@link ILayoutSystem} type
 */
@SuppressWarnings("squid:UndocumentedApi")
abstract class AbstractUILayoutSystem<LS extends ILayoutSystem> implements IUILayoutSystem<LS> {

	private final LS fLayoutSystem;

	/**
	 * The name must match a layout system known to LayoutSystemManager whose runtime type is LS.
	 * The cast is unchecked, so a type mismatch surfaces only later, at the first use as LS.
	 */
	AbstractUILayoutSystem(String name) {
		@SuppressWarnings("unchecked") LS ls =
				(LS) LayoutSystemManager.INSTANCE.getLayoutSystemByName(name);
		fLayoutSystem = ls;
		// Fails fast with a NullPointerException when no layout system is registered under the
		// name.
		Preconditions.checkNotNull(getLayoutSystem());
	}

	/**
	 * Layout Name
	 */
	public final String getName() {
		return getLayoutSystem().getName();
	}

	/**
	 * Layout System
	 */
	@Override
	public final LS getLayoutSystem() {
		return fLayoutSystem;
	}

	@Override
	public final String toString() {
		// Prefixes the model layout system's own string with "UI".
		return new StringBuilder("UI").append(fLayoutSystem).toString();
	}

}
