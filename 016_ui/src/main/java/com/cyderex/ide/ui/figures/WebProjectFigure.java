package com.cyderex.ide.ui.figures;

/**
 * The root figure of the project editor's graph (the web project): like the view root figures,
 * a free-form layer.
 */
public class WebProjectFigure extends AbstractViewRootFigure {

}
