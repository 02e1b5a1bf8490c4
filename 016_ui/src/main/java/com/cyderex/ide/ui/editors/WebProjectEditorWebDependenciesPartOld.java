/*
 * Same dependencies part setup as the web variant, but with the project choices reversed: it
 * offers other projects and not data service projects. It accepts a project nature only when the
 * nature equals one of three fixed IDs. Any other ID, including null, yields false.
 */
package com.cyderex.ide.ui.editors;

final class WebProjectEditorWebDependenciesPartOld extends AbstractProjectEditorDependenciesPart {

    public WebProjectEditorWebDependenciesPartOld(ProjectEditorMainPagePart mainPart, String description, boolean showEnableDependenciesButton) {
        super(mainPart, description, showEnableDependenciesButton);
    }

    @Override
    protected boolean supportOtherProjects() {
        return true;
    }

    @Override
    protected boolean supportDataServiceProjects() {
        return false;
    }

    @Override
    protected boolean supportProjectNature(String projectNatureId) {
        if ("com.cyderex.ide.styles.wrstylenature".equals(projectNatureId)) {
            return true;
        } else if ("com.cyderex.ide.units.wrunitsnature".equals(projectNatureId)) {
            return true;
        } else if ("com.cyderex.bpm.businessmodelingnature".equals(projectNatureId)) {
            // Business modeling
            return true;
        }
        return false;
    }

}
