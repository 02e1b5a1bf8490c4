package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IPortDefinition;

/**
 * A port definition that is added, removed or changed changes its module definition: the
 * definition is post-updated, which restores its predefined ports and refreshes its users.
 */
public final class PortDefinitionUpdateStrategy extends AbstractWebMLUpdateStrategy<IPortDefinition<?>> {

	@Override
	protected void addedWebMLElement(IPortDefinition<?> elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		postUpdateDefinition(elem, updater, debugInfo);
	}

	@Override
	public void aboutToDelete(IPortDefinition<?> elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		postUpdateDefinition(elem, updater, debugInfo);
	}

	@Override
	public void aboutToSetAttribute(IPortDefinition<?> elem, String name, String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		postUpdateDefinition(elem, updater, debugInfo);
	}

	static void postUpdateDefinition(IPortDefinition<?> elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (elem != null && elem.getParentGenericModuleDefinition() != null) {
			updater.prepareToPostUpdate(elem.getParentGenericModuleDefinition(), PortDefinitionUpdateStrategy.class, debugInfo);
		}
	}
}
