/*
 * Connection-join action base whose only addition is the shared WebML label provider used by the
 * inherited join logic; the editor, the connection action class and the sorting flag go to the
 * superclass unchanged.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.actions.AbstractJoinWithConnectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

abstract class AbstractJoinWithWebMLConnectionAction
		extends
		AbstractJoinWithConnectionAction {
	
	public AbstractJoinWithWebMLConnectionAction(MFGraphEditor graphEditor,
		Class<? extends AbstractConnectionAction> cl, boolean needSorting) {
		super(graphEditor, cl, needSorting);
	}
	
	/**
	 * Final, so every subclass uses the same provider instance.
	 */
	@Override
	protected final AbstractMFElementLabelProvider getElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
