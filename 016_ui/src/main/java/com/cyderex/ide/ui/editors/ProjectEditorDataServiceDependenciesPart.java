/*
 * Configures the shared dependencies part for the data service section with the same filter as the
 * business part. Only the nature id below is accepted, and data service and other projects are
 * rejected.
 */
package com.cyderex.ide.ui.editors;

final class ProjectEditorDataServiceDependenciesPart extends AbstractProjectEditorDependenciesPart {
	
	public ProjectEditorDataServiceDependenciesPart(ProjectEditorMainPagePart mainPart, String description, boolean showEnableDependenciesButton) {
		super(mainPart, description, showEnableDependenciesButton);
	}
	
	@Override
	protected boolean supportDataServiceProjects() {
		return false;
	}

	@Override
	protected boolean supportProjectNature(String projectNatureId) {
		// Any other nature id, including null, yields false because the literal is the receiver of
		// equals.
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
