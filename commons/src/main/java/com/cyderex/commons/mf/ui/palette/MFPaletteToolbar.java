package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.palette.PaletteGroup;

/**
 * A palette tool bar (a group: GEF 3.2 has no tool bar container) whose id is this class's name, a dot and its
 * label (palette factories find tool bars by it).
 */
public class MFPaletteToolbar extends PaletteGroup {

	public MFPaletteToolbar(String label) {
		super(label);
		setId(MFPaletteToolbar.class.getName() + '.' + label);
	}
}
