/*
 * Merge viewer creator that takes its compare manager from the running plugin instance.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractContentMergeViewerCreator;

public class WRContentMergeViewerCreator extends MFAbstractContentMergeViewerCreator {

	@Override
	public IMFCompareManager getCompareManager() {
		return WRComparePlugin.getDefault().getCompareManager();
	}

}
