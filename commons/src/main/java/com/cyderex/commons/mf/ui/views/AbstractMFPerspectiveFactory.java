package com.cyderex.commons.mf.ui.views;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Base of the perspectives of the MF tools: the editor area is shown and the subclass lays out
 * the views.
 */
public abstract class AbstractMFPerspectiveFactory implements IPerspectiveFactory {

	@Override
	public final void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		doCreateInitialLayout(layout);
	}

	protected abstract void doCreateInitialLayout(IPageLayout layout);
}
