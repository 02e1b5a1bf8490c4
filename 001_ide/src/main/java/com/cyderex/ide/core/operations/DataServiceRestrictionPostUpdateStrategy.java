/*
 * Post-update strategy for data service restrictions that never produces follow-up operations:
 * postUpdateChanges always returns null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IDataServiceRestriction;

public final class DataServiceRestrictionPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IDataServiceRestriction> {
	@Override
	protected RedoUndoOperations postUpdateChanges(IDataServiceRestriction element, IMFRootElement rootElement) {
		return null;
	}
}
