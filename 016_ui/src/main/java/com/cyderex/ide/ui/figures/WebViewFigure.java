/*
 * Root figure for web views, taking all of its behavior unchanged from AbstractViewRootFigure.
 */
package com.cyderex.ide.ui.figures;

public class WebViewFigure extends AbstractViewRootFigure
		{

}
