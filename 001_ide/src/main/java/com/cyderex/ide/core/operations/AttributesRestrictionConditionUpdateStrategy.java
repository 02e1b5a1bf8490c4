/*
 * Update strategy for attributes restriction conditions whose delete, set-attribute and add hooks
 * all have empty bodies. As a result, this class schedules no work on the updater beyond whatever
 * the inherited base class does around these hooks.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IAttributesRestrictionCondition;

public final class AttributesRestrictionConditionUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IAttributesRestrictionCondition> {
	@Override
	void doAboutToDelete(IAttributesRestrictionCondition elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToSetAttribute(IAttributesRestrictionCondition elem, String name, String value,
			MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAdded(IAttributesRestrictionCondition elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
	}
}
