/*
 * Update strategy for link sequences that reacts only to deletion; the add and attribute-change
 * hooks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;

public final class LinkSequenceUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<ILinkSequence> {

	@Override
	void doAdded(ILinkSequence elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {

	}

	@Override
	void doAboutToSetAttribute(ILinkSequence seq, String name, String value,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		
	}

	/**
	 * When the sequence sits directly under a generic page, each custom link propagation of that
	 * page whose linkSequence attribute equals the sequence id is queued for deletion through the
	 * updater. Sequences under any other parent trigger nothing.
	 */
	@Override
	void doAboutToDelete(ILinkSequence linkSequence, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String seqId = linkSequence.valueOf("@id");
		IMFElement parent = linkSequence.getParentElement();
		if (parent instanceof IGenericPage) {			
			// drop link propagation, if any
			for (ICustomLinkPropagations p : ((IGenericPage) parent)
					.getCustomLinkPropagations()) {
				if (p.valueOf("@linkSequence")
						.equals(seqId)) {
					updater.prepareToDelete(p, getClass(), debugInfo);
				}
			}
		}
		
	}
}
