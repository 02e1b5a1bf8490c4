/*
 * Root view figure that adds nothing to AbstractViewRootFigure and inherits all its behaviour.
 */
package com.cyderex.ide.ui.figures;

public class AppViewFigure extends AbstractViewRootFigure {
}
