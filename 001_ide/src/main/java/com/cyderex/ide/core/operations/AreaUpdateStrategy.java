/*
 * Update strategy for areas in which the delete, attribute-change and add hooks are all empty, so
 * area updates trigger no extra scheduling from this class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IArea;

public final class AreaUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IArea> {
	
	@Override
	void doAboutToDelete(IArea elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
	@Override
	void doAboutToSetAttribute(IArea elem, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
	@Override
	void doAdded(IArea elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
}
