package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.palette.PaletteDrawer;

/** A drawer of the editor's palette, shown as a floating tool bar of its entries; its id is the tool bar's (MFPaletteToolbar). */
public class FloatingPaletteToolbar extends PaletteDrawer {

	public FloatingPaletteToolbar(String label) {
		super(label);
		setId(MFPaletteToolbar.class.getName() + '.' + label);
	}
}
