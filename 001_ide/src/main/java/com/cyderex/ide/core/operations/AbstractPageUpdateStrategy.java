/*
 * Update strategy for abstract pages whose add, about-to-delete and about-to-set-attribute hooks
 * have empty bodies. Whatever happens on these events comes only from
 * AbstractInteractionElementUpdateStrategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAbstractPage;

public final class AbstractPageUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IAbstractPage> {

	@Override
	void doAdded(IAbstractPage elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToDelete(IAbstractPage elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToSetAttribute(IAbstractPage elem, String attrName,
			String oldAttrValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}
}
