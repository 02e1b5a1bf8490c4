/*
 * Gives the base sample wizard this sample's project names, database settings and page texts; the
 * style project is created too.
 */
package com.cyderex.ide.ui.samples.wizards;

public class CalendarWizard extends AbstractSampleProjectWizard {

	protected String getWebProjectName() {
		return "Calendar";
	}

	protected String getStyleProjectName() {
		return "CalendarStyle"; //$NON-NLS-1$
	}

	/**
	 * The create=true attribute asks Derby to create the database on first connection, and the
	 * port differs from the other samples' URLs.
	 */
	protected String getDatabaseURL() {
		return "jdbc:derby://localhost:50103/Calendar;create=true";
	}

	protected String getSampleDescription() {
		return "A simple Web application used to manage an online agenda";
	}

	protected String getSampleTitle() {
		return "Calendar";
	}

	protected String getDatabasePassword() {
		return "manager";
	}

	protected String getDatabaseUsername() {
		return "manager";
	}

}
