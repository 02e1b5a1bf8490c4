package com.cyderex.ide.ui.figures;

/**
 * The layout viewers root figure.
 */
public final class LayoutViewersRootFigure extends AbstractViewRootFigure {}
