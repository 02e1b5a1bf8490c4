/*
 * Decides whether a property section applies to a model. The model must first pass the parent's
 * current-deploy filter, and is then rejected when the project owning the root element's file has
 * the data service nature or the business modeling nature.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Filter for WebModelProject property sections
 */
public final class WebProjectWithDeployI18NPropertyFilter extends CurrentDeployPropertySectionFilter {

    @Override
    public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
        if (!super.evaluateModel(model, descriptor)) {
            return false;
        }
        final IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
        // project is null when no workspace file is found for the root element, and that null is
        // what both nature checks receive.
        final IProject project = modelFile != null ? modelFile.getProject() : null;
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
            return false;
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            return false;
        }
        return true;
    }
}
