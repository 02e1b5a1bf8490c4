package com.cyderex.commons.mf.ui.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates the structure viewer of a model kind (registered for its file extension).
 */
public abstract class MFAbstractStructureDiffViewerCreator implements IViewerCreator {

	public abstract IMFCompareManager getCompareManager();

	@Override
	public Viewer createViewer(Composite parent, CompareConfiguration config) {
		return getCompareManager().createStructureDiffViewer(parent, config);
	}
}
