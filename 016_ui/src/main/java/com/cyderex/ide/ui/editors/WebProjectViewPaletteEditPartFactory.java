/*
 * Adds nothing of its own and inherits the default palette edit part factory unchanged.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;

public final class WebProjectViewPaletteEditPartFactory extends MFDefaultPaletteEditPartFactory {
}
