/*
 * Shows the parent's services properties and, after every refresh, passes the section to
 * WebProjectWithDeployPropertySection.disabledDeployItem to disable its items. Running that call
 * after super.refresh lets it override the enabled states the parent just set.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class WebProjectWithDeployServicesPropertySection extends WebProjectServicesPropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		WebProjectWithDeployPropertySection.disabledDeployItem(this, model);		
	}
	
}
