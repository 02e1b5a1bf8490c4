package com.cyderex.commons.mf.ui.borders;

public interface IMFBorder {
}
