package com.cyderex.commons.mf.ui.figures;

public class NodeFigure {
}
