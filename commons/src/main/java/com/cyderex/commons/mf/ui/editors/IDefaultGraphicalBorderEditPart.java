package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;

/** A graphical part that can be highlighted with a border; null when it has no such policy. */
public interface IDefaultGraphicalBorderEditPart {

	IBorderFigureEditPolicy getBorderFigureEditPolicy();
}
