/*
 * Narrows the inherited plugin-element reference action to component types; evaluateType rejects
 * every other top plugin type.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;

import org.eclipse.ui.IWorkbenchPart;

public final class ComponentReferenceAction extends AbstractPluginElementReferenceAction {
	public ComponentReferenceAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	boolean evaluateType(@Nonnull ITopPluginType<?, ?, ?> type) {
		return type instanceof IComponentType;
	}
}
