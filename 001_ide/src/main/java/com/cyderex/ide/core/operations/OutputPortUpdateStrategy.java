/*
 * Update strategy for output ports in which the three port hooks (before an attribute is set,
 * before deletion, and after addition) are all empty, so this class adds no output-port-specific
 * work.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IOutputPort;

/**
 * This is the update strategy for output port elements.
 */
public final class OutputPortUpdateStrategy
		extends
			AbstractPortUpdateStrategy<IOutputPort> {

	/**
	 * Default constructor
	 */
	public OutputPortUpdateStrategy() {
		// Only the base constructor runs; the class keeps no state of its own.
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void doAboutToSetAttributeToPort(IOutputPort port, String attrName,
			String attrValue, MFUpdater mfUpdater,
			MFUpdater.MFUpdaterDebugInfo mfUpdaterDebugInfo) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void doAboutToDelete(IOutputPort elem, MFUpdater mfUpdater,
			MFUpdater.MFUpdaterDebugInfo mfUpdaterDebugInfo) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void doAdded(final IOutputPort elem, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo mfUpdaterDebugInfo) {
	}

}
