package com.cyderex.commons.mf.ui.actions;

public abstract class AbstractGenerateModelDocAction {

	public static class GenerationActionProvider {
	}
}
