/*
 * Gives the WebML diagram its selection tool handler, its scaled handle and highlight layers, and
 * a left floating palette width that a system property can raise but never lower.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScalableFreeformRootEditPart;
import com.cyderex.commons.mf.ui.editors.SimpleScalableFreeformLayeredPane;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

abstract class AbstractWebMLManhattanSelectionHandler extends AbstractWebMLSelectionHandler {

	/**
	 * A named scalable freeform pane that the root edit part recognises as the handle layer
	 * through the marker interface.
	 */
	private static final class HandleLayer extends SimpleScalableFreeformLayeredPane implements
			MFScalableFreeformRootEditPart.IHandleLayer {

		public HandleLayer() {
			super("WRScaled Handle Layer");
		}

	}

	private static final class HightlightLayer extends SimpleScalableFreeformLayeredPane implements
			MFScalableFreeformRootEditPart.IHightlightLayer {

		public HightlightLayer() {
			super("WRScaled Highlight Layer");
		}

	}

	public final MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
		return new WebMLSelectionToolHandler(graphEditor);
	}

	public final MFScalableFreeformRootEditPart.IHandleLayer createHandleLayer() {
		return new HandleLayer();
	}

	@Override
	public final int getLeftFloatingPaletteColumns() {
		// With a default of 2, the property "3" gives 3 and " 1 " gives 2. If the property is
		// unset, the blank string fails to parse and the default is kept.
		int columns = super.getLeftFloatingPaletteColumns();
		try {
			columns = Math.max(columns, Integer.parseInt(System.getProperty(
					"leftPaletteColumns", "").trim()));
		} catch (NumberFormatException exception) {
			// missing or invalid property: keep the default
		}
		return columns;
	}

	public final MFScalableFreeformRootEditPart.IHightlightLayer createHightlightLayer() {
		return new HightlightLayer();
	}

}
