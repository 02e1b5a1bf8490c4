/*
 * Accepts domain classes for the web mapping section, but only when the model is stored in a file
 * whose project lacks the mobile nature and the model is not a system model part. Anything else is
 * rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDomainClass;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Filter for the web mapping section of domain classes outside mobile
 * projects and system model parts.
 */
public final class DomainClassMappingWebPropertySectionFilter
		extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IDomainClass) {
			IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
			// A model with no backing file is rejected before any project lookup.
			if (file == null) {
				return false;
			}
			IProject project = file.getProject();
			// Classes in mobile projects are rejected, and so are system model parts.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				return false;
			} else if (DomainModelHelper.isSystemModelPart(model)) {
				return false;
			}
			return true;
		}
		return false;
	}
}
