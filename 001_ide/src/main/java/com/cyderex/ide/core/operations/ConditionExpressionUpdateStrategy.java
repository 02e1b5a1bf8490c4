/*
 * Before a condition expression is deleted, queues a null value for every attribute that refers to
 * its id. It first covers the attribute of each visibility condition type, then the "condition"
 * attribute found through a separate key.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IConditionExpression;

public final class ConditionExpressionUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IConditionExpression> {
	@Override
	public void aboutToDelete(IConditionExpression elem,
			MFUpdater changesRegistry, MFUpdater.MFUpdaterDebugInfo dbg) {
		String id = elem.valueOf("@id");
		VisibilityConditionTypes.Type[] conditionTypes = VisibilityConditionTypes.Type
				.values();

		// For each condition type, selects the elements indexed under that type's XPath key for
		// this id and queues that type's attribute to be set to null.
		for (VisibilityConditionTypes.Type condType : conditionTypes) {
			for (IMFElement conditionalizedElement : elem
					.selectElements("key('" + condType.xpathKeyName + "', '"
							+ id + "')")) {
				changesRegistry.prepareToSetAttribute(conditionalizedElement,
						condType.attrName, null, getClass(), dbg);
			}
		}

		// The second lookup runs from the root element and covers elements indexed under
		// "conditionalElementsByCondition"; the changes are only queued on the updater here.
		IMFRootElement root = changesRegistry.getRootElement();
		for (IMFElement conditionalElement : root.selectElements("key('"
				+ "conditionalElementsByCondition" + "', '" + id + "')")) {
			changesRegistry.prepareToSetAttribute(conditionalElement,
					"condition", null, getClass(), dbg);
		}
	}
}
