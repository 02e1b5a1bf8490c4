package com.cyderex.ide.ui.editors;

/**
 * Subclassed anonymously by SiteViewEditorPaletteHandler; it adds nothing to its base class.
 */
public abstract class SiteViewToolCommandCreationFactory extends
        AbstractCydeRexViewToolCommandCreationFactory {
}
