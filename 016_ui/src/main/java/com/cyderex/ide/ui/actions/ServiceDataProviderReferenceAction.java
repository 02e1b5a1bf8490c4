/*
 * Reference action for plugin elements whose type check accepts every top plugin type, applying no
 * filtering of its own.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;

import org.eclipse.ui.IWorkbenchPart;

public final class ServiceDataProviderReferenceAction extends
		AbstractPluginElementReferenceAction {

	public ServiceDataProviderReferenceAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	boolean evaluateType(@Nonnull ITopPluginType<?, ?, ?> type) {
		return true;
	}

}
