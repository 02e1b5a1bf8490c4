package com.cyderex.commons.mf.ui.figures;

public abstract class AbstractPolylineConnectionFigure {
}
