/*
 * When init runs, it registers with the shared UI registry, under the "webml" key, palette viewer
 * preferences, the id provider class, the tree children comparator and the root XPath provider.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

public class WebMLUIInitializer implements IMFUIInitializer {

	public final void init() {
		MFUIRegistry.createPaletteViewerPreferences("webml");
		MFUIRegistry.registerIdProviderClass("webml", WRIdProvider.class);
		MFUIRegistry.registerTreeChildrenComparator("webml", WebMLTreeChildrenComparator.INSTANCE);
		MFUIRegistry.registerRootXPathProvider("webml", WRRootXPathProvider.INSTANCE);
	}


}
