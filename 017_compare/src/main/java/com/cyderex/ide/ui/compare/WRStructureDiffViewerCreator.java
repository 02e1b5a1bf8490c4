/*
 * Supplies the plugin's shared compare manager to the base structure diff viewer creator.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFAbstractStructureDiffViewerCreator;

public class WRStructureDiffViewerCreator extends MFAbstractStructureDiffViewerCreator {

	public IMFCompareManager getCompareManager() {
		return WRComparePlugin.getDefault().getCompareManager();
	}

}
