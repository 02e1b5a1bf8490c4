/*
 * Post-update strategy for operations whose doPostUpdate hook is empty, so no operation-specific
 * changes are recorded.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class OperationPostUpdateStrategy extends PluginComponentPostUpdateStrategy<IOperation> {

	/**
	 * Records nothing; unitType may be null, as its annotation allows, and is never read here.
	 */
	@Override
	void doPostUpdate(@Nonnull final IOperation unit, @Nullable final ITopPluginType unitType, 
			@Nonnull final IMFRootElement root, @Nonnull final RedoUndoOperations operations) {

	}

}
