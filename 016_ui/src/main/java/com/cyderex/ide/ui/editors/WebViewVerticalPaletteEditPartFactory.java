package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.VerticalPaletteEditPartFactory;

/**
 * Factory for WebML web view chooser-palette. 
 */
public class WebViewVerticalPaletteEditPartFactory
		extends
		VerticalPaletteEditPartFactory {
}
