/*
 * Mobile style project wizard. It supplies the "Mobile Style" title and the mobile nature id,
 * which selects the mobile builder, prototypes and extra folders.
 */
package com.cyderex.ide.styles.ui.wizards;

public final class MobileStyleProjectWizard extends AbstractStyleProjectWizard {
	public static final String TITLE = "Mobile Style";

	public MobileStyleProjectWizard() {
		super();
	}

	public MobileStyleProjectWizard(final String initialProjectName) {
		super(initialProjectName);
	}

	@Override
	String getTitleText() {
		return TITLE;
	}

	@Override
	String getStyleProjectNatureId() {
		return "com.cyderex.ide.styles.mobilestylenature";
	}
}
