package com.cyderex.ide.ui.figures;

/**
 * The root figure of the definitions editor (module definitions bag, module views and
 * packages): like the other view root figures, a free-form layer.
 */
public class DefinitionsRootFigure extends AbstractViewRootFigure {

}
