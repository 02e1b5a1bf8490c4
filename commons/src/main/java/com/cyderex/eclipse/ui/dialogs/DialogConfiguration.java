package com.cyderex.eclipse.ui.dialogs;

/** The same helper under the package name that older parts import. */
public class DialogConfiguration extends com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration {

	protected DialogConfiguration(Builder builder) {
		super(builder);
	}

	public static class Builder extends com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration.Builder {
	}
}
