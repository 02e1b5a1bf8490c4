/*
 * Before a variable is deleted, it clears every attribute that refers to the variable's id. For
 * each visibility condition type, it finds the referring elements through that type's variable
 * XPath key and queues setting the type's variable attribute to null. It then does the same for
 * plain conditionVariable attributes. Adding a variable or changing its attributes queues nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IVariable;

/**
 * Updates all elements that reference a <code>IVariable</code>, clearing the
 * references when the variable is deleted.
 */
public final class VariableUpdateStrategy
		extends AbstractInteractionElementUpdateStrategy<IVariable> {

	@Override
	void doAboutToDelete(final IVariable variable, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String varId = variable.valueOf("@id");
		IMFRootElement rootElement = updater.getRootElement();
		// update (set to null) the reference to the removed variable
		for (final VisibilityConditionTypes.Type condType : VisibilityConditionTypes.Type.values()) {
			// Example: for CELL and variable id v1, the expression is
			// key('elementsByCellVisibilityConditionVariable', 'v1').
			String xpath = "key('" + condType.xpathKeyNameVariable + "', '"
					+ varId + "')";
			for (IMFElement refElem : rootElement.selectElements(xpath)) {
				// The null value is only queued on the updater, with this class passed as the
				// reason.
				updater.prepareToSetAttribute(refElem, condType.attrNameVariable,
						null, getClass(), debugInfo);
			}
		}
		
		// Same literal as Type.CONDITIONAL_VARIABLE_XPATH_KEY_NAME; it reaches conditional
		// elements, whose reference sits in conditionVariable rather than a layout: attribute.
		String xpath = "key('conditionalElementsByConditionVariable', '"
				+ varId + "')";
		for (IMFElement refElem : rootElement.selectElements(xpath)) {
			updater.prepareToSetAttribute(refElem, "conditionVariable",
					null, getClass(), debugInfo);
		}
	}

	@Override
	void doAdded(final IVariable variable, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// nothing to do
	}

	@Override
	void doAboutToSetAttribute(final IVariable variable,
			final String attrName, final String newValue,
			final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// nothing to do
	}
}
