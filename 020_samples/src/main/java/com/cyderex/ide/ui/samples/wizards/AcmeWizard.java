/*
 * Supplies the fixed project name, database connection settings and page texts that the base
 * sample wizard reads to build this sample.
 */
package com.cyderex.ide.ui.samples.wizards;

/**
 * Wizard used to create the Acme Web project.
 */
public class AcmeWizard extends AbstractSampleProjectWizard {

	protected String getWebProjectName() {
		return "Acme";
	}

	/**
	 * Returning null makes the base wizard skip the style-project check and creation, so only the
	 * Web project and the database are produced.
	 */
	protected String getStyleProjectName() {
		return null;
	}

	protected String getDatabaseURL() {
		return "jdbc:derby://localhost:50102/Acme;create=true";
	}

	protected String getSampleDescription() {
		return "A simple Web application that shows a catalog of products";
	}

	protected String getSampleTitle() {
		return "Acme";
	}

	protected String getDatabasePassword() {
		return "manager";
	}

	protected String getDatabaseUsername() {
		return "manager";
	}

}
