/*
 * Supplies the project names, database connection settings and page texts that the base sample
 * wizard reads to build this sample, including a style project.
 */
package com.cyderex.ide.ui.samples.wizards;

public class BookStoreWizard extends AbstractSampleProjectWizard {

	protected String getWebProjectName() {
		return "BookStore";
	}

	/**
	 * Because this is non-null, the base wizard also checks for and creates this style project and
	 * copies its resources.
	 */
	protected String getStyleProjectName() {
		return "BookStoreStyle"; //$NON-NLS-1$
	}

	protected String getDatabaseURL() {
		return "jdbc:derby://localhost:50101/BookStore;create=true";
	}

	protected String getSampleDescription() {
		return "A simple Web application that shows a catalog of books";
	}

	protected String getSampleTitle() {
		return "Book Store";
	}

	protected String getDatabasePassword() {
		return "manager";
	}

	protected String getDatabaseUsername() {
		return "manager";
	}

}
