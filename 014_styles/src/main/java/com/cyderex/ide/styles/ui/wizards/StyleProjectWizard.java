package com.cyderex.ide.styles.ui.wizards;

/**
 * Style project wizard for CydeRex styles. Its nature id selects the style builder and the web
 * plugin prototypes.
 */
public final class StyleProjectWizard extends AbstractStyleProjectWizard {
	public static final String TITLE = "CydeRex Style";

	public StyleProjectWizard() {
		super();
	}

	public StyleProjectWizard(String initialProjectName) {
		super(initialProjectName);
	}

	@Override
	String getTitleText() {
		return TITLE;
	}

	@Override
	String getStyleProjectNatureId() {
		return "com.cyderex.ide.styles.wrstylenature";
	}
}
