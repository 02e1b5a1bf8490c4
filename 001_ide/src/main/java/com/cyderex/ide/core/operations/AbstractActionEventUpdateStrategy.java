/*
 * Before any attribute is set on an action event, a change to "definition" schedules a post-update
 * of the parent action. Every attribute change is then forwarded to the subclass hook.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IActionEvent;

abstract class AbstractActionEventUpdateStrategy<A extends IActionEvent<?>>
		extends AbstractInteractionElementUpdateStrategy<A> {

	@Override
	final void doAboutToSetAttribute(A node, String localName, String attrValue,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if ("definition".equals(localName)) {
			// The strategy's own class is passed, so the post-update is matched to this strategy.
			updater.prepareToPostUpdate(node.getParentAction(),
					this.getClass(), debugInfo);
		}
		doAboutToSetAttributeToPort(node, localName, attrValue, updater,
				debugInfo);
	}

	abstract void doAboutToSetAttributeToPort(A node, String localName,
			String attrValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo);

}
