/*
 * Structure compare viewer for the model that serialises a root element through
 * MultiFileProjectSaver, using the root constructor names of the compare manager's model factory,
 * and shows element paths built by UnitHelper.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;

import java.io.IOException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.swt.widgets.Composite;

public final class WRStructureDiffViewer extends MFStructureDiffViewer {

	public WRStructureDiffViewer(Composite parent, CompareConfiguration configuration, IMFCompareManager compareManager) {
		super(parent, configuration, compareManager);
	}

	protected byte[] getContents(IMFRootElement rootElement) throws IOException {
		// Passes null as the last argument and uses the model id of this viewer's compare manager
		// to pick the factory.
		return MultiFileProjectSaver.getContents(rootElement, MFRegistry.getModelFactory(getCompareManager().getModelId()).getRootConstructorQualifiedNames(), null);
	}

	public final String getNamePath(IMFElement elem) {
		return UnitHelper.getNamePath(elem);
	}


}
