package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.EditPartFactory;

/** The edit part factory of an editor's palette, with the tester that filters its entries. */
public interface IMFPaletteEditPartFactory extends EditPartFactory {

	IMFPaletteEditPart.Tester getTester();
}
