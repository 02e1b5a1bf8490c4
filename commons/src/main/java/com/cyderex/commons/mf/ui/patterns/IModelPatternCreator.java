package com.cyderex.commons.mf.ui.patterns;

public interface IModelPatternCreator {
}
