package com.cyderex.commons.mf.ui.figures;

public interface IMFFigure {
}
