/*
 * Section filter that extends the no-current-deploy check by rejecting models whose file belongs
 * to a project with the data service or the business modeling nature.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class WebProjectI18NPropertyFilter extends NoCurrentDeployPropertySectionFilter {
	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (!super.evaluateModel(model, descriptor)) {
			return false;
		}
		// The project is taken from the workspace file holding the model's root element, and is
		// null when no such file is found.
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
			return false;
		}
		if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
			return false;
		}
		return true;
	}
}
