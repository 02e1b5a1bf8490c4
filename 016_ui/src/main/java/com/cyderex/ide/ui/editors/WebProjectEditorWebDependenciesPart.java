/*
 * Configures the shared project dependencies part so it offers data service projects but not other
 * projects. It accepts a project nature only if the nature equals one of two fixed IDs; any other
 * ID, null included, yields false.
 */
package com.cyderex.ide.ui.editors;

final class WebProjectEditorWebDependenciesPart extends AbstractProjectEditorDependenciesPart {

    public WebProjectEditorWebDependenciesPart(ProjectEditorMainPagePart mainPart, String description, boolean showEnableDependenciesButton) {
        super(mainPart, description, showEnableDependenciesButton);
    }

    @Override
    protected boolean supportOtherProjects() {
        return false;
    }

    @Override
    protected boolean supportDataServiceProjects() {
        return true;
    }

    @Override
    protected boolean supportProjectNature(String projectNatureId) {
        if ("com.cyderex.ide.styles.webstylenature".equals(projectNatureId)) {
            return true;
        } else if ("com.cyderex.ide.units.webcomponentsnature".equals(projectNatureId)) {
            return true;
        }
        return false;
    }

}
