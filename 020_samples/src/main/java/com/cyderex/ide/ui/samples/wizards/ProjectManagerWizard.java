/*
 * Gives the base sample wizard this sample's project and style-project names, database settings
 * and page texts.
 */
package com.cyderex.ide.ui.samples.wizards;

public class ProjectManagerWizard extends AbstractSampleProjectWizard {

	/**
	 * The base wizard also builds resource paths from this name, such as
	 * Resources/WebProjects/ProjectManager/SQL/PrepareDB.sql, so it must match the sample folder
	 * name.
	 */
	protected String getWebProjectName() {
		return "ProjectManager";
	}

	protected String getStyleProjectName() {
		return "ProjectManagerStyle"; //$NON-NLS-1$
	}

	protected String getDatabaseURL() {
		return "jdbc:derby://localhost:50104/ProjectManager;create=true";
	}

	protected String getSampleDescription() {
		return "A simple Web application used to manage projects and resources in a team work";
	}

	protected String getSampleTitle() {
		return "Project Manager";
	}

	protected String getDatabasePassword() {
		return "manager";
	}

	protected String getDatabaseUsername() {
		return "manager";
	}

}
