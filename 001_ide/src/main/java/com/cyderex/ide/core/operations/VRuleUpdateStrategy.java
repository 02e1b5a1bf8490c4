/*
 * Keeps validation-rule elements consistent by queuing work on the MFUpdater instead of editing
 * the model directly. Deleting a rule also queues the deletion of its sub-rules. Deletion,
 * attribute changes and additions each queue a post-update of the enclosing unit through the
 * shared VRulesUpdateStrategy helper, while reordering queues nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAbstractVRuleElement;

public class VRuleUpdateStrategy extends AbstractWebMLUpdateStrategy {

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToDelete(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// Sub vrules
		IAbstractVRuleElement vRuleElement = (IAbstractVRuleElement) elem;
		// The cast requires elem to be an IAbstractVRuleElement; its sub-rules are queued so that
		// none outlive their parent.
		updater.prepareToDelete(vRuleElement.getSubVRuleList());
		
		// Post update containing unit
		VRulesUpdateStrategy.prepareToPostUpdateParentUnit(vRuleElement, updater);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToReorder(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newBefore,	MFUpdater updater) {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToSetAttribute(com.cyderex.commons.mf.IMFElement, java.lang.String, java.lang.String, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater updater) {
		// Any attribute change, whatever the name or value, queues the enclosing unit for
		// post-update.
		VRulesUpdateStrategy.prepareToPostUpdateParentUnit(elem, updater);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#added(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void added(IMFElement elem, MFUpdater updater) {
		// An added rule also queues its enclosing unit for post-update.
		VRulesUpdateStrategy.prepareToPostUpdateParentUnit(elem, updater);
	}
}
