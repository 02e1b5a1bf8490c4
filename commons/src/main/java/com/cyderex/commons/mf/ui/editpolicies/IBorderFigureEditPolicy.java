package com.cyderex.commons.mf.ui.editpolicies;

/** A policy that draws a highlight border around its host (e.g. for the outline's selection). */
public interface IBorderFigureEditPolicy {

	void addNewBorderFigure();

	void removeOldBorderFigure();
}
