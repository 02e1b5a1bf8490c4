/*
 * Empty subclass of `RootFigure` that gives the domain model diagram its own root figure type.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

public class DomainModelFigure extends RootFigure{

}
