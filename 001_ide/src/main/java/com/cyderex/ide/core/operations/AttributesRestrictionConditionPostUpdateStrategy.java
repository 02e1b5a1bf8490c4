/*
 * Post-update strategy for attributes restriction conditions; postUpdateChanges returns null
 * instead of an operations object, so no follow-up edits are built here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IAttributesRestrictionCondition;

public final class AttributesRestrictionConditionPostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy<IAttributesRestrictionCondition> {
	@Override
	protected RedoUndoOperations postUpdateChanges(IAttributesRestrictionCondition elem,
			IMFRootElement rootElement) {
		return null;
	}
}
