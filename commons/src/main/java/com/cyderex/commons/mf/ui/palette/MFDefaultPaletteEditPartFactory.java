package com.cyderex.commons.mf.ui.palette;

/** The palette edit part factory of the graph editors: every entry available, laid out vertically. */
public class MFDefaultPaletteEditPartFactory extends VerticalPaletteEditPartFactory {
}
