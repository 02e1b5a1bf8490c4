package com.cyderex.commons.mf.ui.actions;

public abstract class AbstractIncludePatternsAction {
}
