package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.palette.PaletteDrawer;

/** A drawer of the editor's palette, shown as a floating tool bar of its entries. */
public class FloatingPaletteToolbar extends PaletteDrawer {

	public FloatingPaletteToolbar(String label) {
		super(label);
	}
}
