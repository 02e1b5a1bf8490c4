/*
 * Update strategy for operations that reacts only to attribute changes by queuing the operation
 * for a post-update pass; the delete and add hooks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IOperation;

public final class OperationUpdateStrategy extends PluginComponentUpdateStrategy<IOperation> {

	@Override
	void doAboutToDelete(final IOperation elem, final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToSetAttribute(final IOperation operation, final String attribute, final String value,
			final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Registers the operation with this strategy's class and the debug info, whatever
		// attribute or value is being set.
		updater.prepareToPostUpdate(operation, getClass(), debugInfo);
	}

	@Override
	void doAdded(final IOperation elem, final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

}
