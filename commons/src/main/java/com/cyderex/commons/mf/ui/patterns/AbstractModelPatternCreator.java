package com.cyderex.commons.mf.ui.patterns;

public abstract class AbstractModelPatternCreator {
}
