/*
 * Update strategy for alternatives in which all three hooks are empty: attribute change, deletion
 * and addition. Updates to an alternative therefore schedule no follow-up work from here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAlternative;

public final class AlternativeUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IAlternative> {
	
	@Override
	void doAboutToSetAttribute(IAlternative alternative, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
	@Override
	void doAboutToDelete(IAlternative alternative, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
	@Override
	void doAdded(IAlternative alternative, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
}
