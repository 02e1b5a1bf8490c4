package com.cyderex.commons.mf.ui.tools;

public interface MFPanningSelectionTool {
}
