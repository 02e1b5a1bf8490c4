/*
 * Clears an attribute on an element, but only while it still holds the given id, by queueing a
 * null value through the updater.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;

final class UpdateStrategyOperationHelper {

	private UpdateStrategyOperationHelper() {}
	
	static void clearDirtyRef(String id, IMFElement elem, String attrName, Class<?> source, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String attrValue = elem.valueOf('@' + attrName);
		// Any other value leaves the attribute untouched.
		if (!attrValue.equals(id)) {
			return;
		}
		updater.prepareToSetAttribute(elem, attrName, null, source, debugInfo);		
	}
}
