/*
 * Runs the inherited database mapping refresh, then passes this section and the model to
 * WebProjectWithDeployPropertySection.disabledDeployItem. The call comes after super.refresh, so
 * it follows the inherited enable and read-only settings.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class DatabaseWithDeployMappingPropertySection extends DatabaseMappingPropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		WebProjectWithDeployPropertySection.disabledDeployItem(this, model);
	}

}
