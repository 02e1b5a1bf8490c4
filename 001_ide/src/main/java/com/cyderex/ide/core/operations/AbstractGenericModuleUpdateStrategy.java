/*
 * Asks the updater to schedule a post-update with this strategy's class whenever a generic module
 * reference's definition attribute is about to be set; other attributes are ignored.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;

/*package*/abstract class  AbstractGenericModuleUpdateStrategy<T extends IGenericModuleDefinitionReference<?>> extends//NOPMD
		AbstractInteractionElementUpdateStrategy<T> {
	@Override
	final void doAboutToSetAttribute(T elem, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if("definition".equals(name))
			updater.prepareToPostUpdate(elem, this.getClass(), debugInfo);			
	}
}
