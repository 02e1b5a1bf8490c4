/*
 * View root figure for site views, with no behaviour of its own.
 */
package com.cyderex.ide.ui.figures;

public class SiteViewFigure extends AbstractViewRootFigure {
}
