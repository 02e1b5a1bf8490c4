package com.cyderex.commons.mf.ui.patterns;

public class PatternsSelectionPart {
}
