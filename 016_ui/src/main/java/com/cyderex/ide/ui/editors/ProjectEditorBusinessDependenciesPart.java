/*
 * Configures the shared dependencies part for business dependencies. Only projects with the nature
 * id checked below are accepted, while data service projects and other projects are excluded.
 */
package com.cyderex.ide.ui.editors;

final class ProjectEditorBusinessDependenciesPart extends AbstractProjectEditorDependenciesPart {

	public ProjectEditorBusinessDependenciesPart(ProjectEditorMainPagePart mainPart, String description,
			boolean showEnableDependenciesButton) {
		super(mainPart, description, showEnableDependenciesButton);
	}

	@Override
	protected boolean supportDataServiceProjects() {
		return false;
	}

	@Override
	protected boolean supportProjectNature(String projectNatureId) {
		// The literal is the receiver of equals, so a null nature id yields false.
		if ( "com.cyderex.ide.units.wrunitsnature".equals(projectNatureId) ) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean supportOtherProjects() {
		return false;
	}

}
