package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.palette.PaletteEditPartFactory;

/** The palette laid out vertically; entries are filtered by the tester (all available by default). */
public class VerticalPaletteEditPartFactory extends PaletteEditPartFactory implements IMFPaletteEditPartFactory {

	private static final IMFPaletteEditPart.Tester ALL = new IMFPaletteEditPart.AbstractTester() {
	};

	public IMFPaletteEditPart.Tester getTester() {
		return ALL;
	}

	@Override
	public EditPart createEditPart(EditPart parentEditPart, Object model) {
		return super.createEditPart(parentEditPart, model);
	}
}
