package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

public class DomainModelSelectionHandler extends AbstractWebMLManhattanSelectionHandler {

	/**
	 * Returns null while AlphaFigureManager.ENABLED is off, so callers must cope with having no alpha figure
	 * manager.
	 */
	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		if (!AlphaFigureManager.ENABLED) {
			return null;
		}
		return new DomainModelAlphaFigureManager(graphEditor);
	}
	
	
}
