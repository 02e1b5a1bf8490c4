/*
 * Handles the vRules container and provides the static helper that the rule strategy also uses.
 * The helper walks from an element up to the nearest element, starting with itself, whose parent
 * is a ContentUnits or OperationUnits node, and queues that element for post-update. Deleting the
 * container queues deletion of its rules and that post-update. Adding it only queues the
 * post-update. Attribute changes and reorders queue nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IVRules;

public class VRulesUpdateStrategy extends AbstractWebMLUpdateStrategy {
	
	/**
	 * ancestor-or-self means a unit that sits directly in such a container is chosen itself. If
	 * nothing matches, the lookup result is passed to prepareToPostUpdate unchecked.
	 */
	static final void prepareToPostUpdateParentUnit(IMFElement element, MFUpdater updater) {
		// Post update containing unit
		updater.prepareToPostUpdate(element.selectSingleElement("ancestor-or-self::*[parent::ContentUnits " +
                "or parent::OperationUnits]"));
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToDelete(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		// vRules
		IVRules vRules = (IVRules) elem;
		// The rules are queued for deletion first, and then the containing unit is queued for
		// post-update.
		updater.prepareToDelete(vRules.getVRuleList());
		
		// Post update containing unit
		VRulesUpdateStrategy.prepareToPostUpdateParentUnit(vRules, updater);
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
	public void aboutToSetAttribute(IMFElement elem, String name,	String value, MFUpdater updater) {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#added(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void added(IMFElement elem, MFUpdater updater) {
		// Adding a vRules container queues its containing unit for post-update.
		VRulesUpdateStrategy.prepareToPostUpdateParentUnit(elem, updater);
	}

}
