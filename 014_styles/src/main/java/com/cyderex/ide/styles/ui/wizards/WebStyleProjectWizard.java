package com.cyderex.ide.styles.ui.wizards;

/**
 * Only the title and the nature id differ from the abstract base wizard.
 */
public final class WebStyleProjectWizard extends AbstractStyleProjectWizard {

	/**
	 * The wizard title text.
	 */
	public static final String TITLE= "Web Style";

	/**
	 * Constructor for the wizard.
	 */
	public WebStyleProjectWizard() {
	}

	public WebStyleProjectWizard(String initialProjectName) {
		super(initialProjectName);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.styles.ui.wizards.AbstractStyleProjectWizard#getTitleText()
	 */
	@Override
	String getTitleText() {
		return TITLE;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.styles.ui.wizards.AbstractStyleProjectWizard#getStyleProjectNatureId()
	 */
	@Override
	String getStyleProjectNatureId() {
		// Nature id that sets web style projects apart from the other style kinds.
		return "com.cyderex.ide.styles.webstylenature";
	}

}
