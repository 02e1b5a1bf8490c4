package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.palette.MFDefaultPaletteEditPartFactory;

/**
 * Factory for WebML web view palette. 
 */
public final class WebViewPaletteEditPartFactory
		extends
		MFDefaultPaletteEditPartFactory {
}
