/*
 * Update strategy for layout sub-elements that reacts only to deletion. When an element whose
 * parent is a layout unit is about to be deleted, the parent is queued on the updater for a
 * post-update. Additions, reorders and attribute changes do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ILayoutUnit;

/**
 * Abstract Update element strategy for layout sub units and parameters.
 */
abstract class AbstractLayoutSubElementUpdateStrategy extends
		AbstractWebMLUpdateStrategy {
	public AbstractLayoutSubElementUpdateStrategy() {
	}

	public void added(IMFElement elem, MFUpdater updater) {
	}

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		IMFElement parent = elem.getParentElement();
		// Parents that are not layout units are left untouched.
		if (parent instanceof ILayoutUnit) {
			updater.prepareToPostUpdate(parent);
		}
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent,
			IMFElement newNextSibling, MFUpdater updater) {
	}

	public void aboutToSetAttribute(IMFElement elem, String attribName,
			String attribValue, MFUpdater updater) {
	}

}
