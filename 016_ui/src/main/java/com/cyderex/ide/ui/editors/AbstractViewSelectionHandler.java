/*
 * Selection handler for view editors: it redirects a parent selection that lands on a bag to the
 * bag's owner, and supplies a web view alpha figure manager, or null when those managers are
 * disabled.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

abstract class AbstractViewSelectionHandler extends
		AbstractWebMLManhattanSelectionHandler {

	public final IMFElement getParentForSelection(IMFElement elem) {
		elem = super.getParentForSelection(elem);
		// Bags have no figure of their own, so the element that owns the bag is selected instead.
		if (elem instanceof IBag)
			return elem.getParentElement();
		return elem;
	}

	public AlphaFigureManager createAlphaFigureManager(
			MFGraphEditor graphEditor) {
		if (!AlphaFigureManager.ENABLED)
			return null;
		return new WebViewAlphaFigureManager(graphEditor);
	}
}
