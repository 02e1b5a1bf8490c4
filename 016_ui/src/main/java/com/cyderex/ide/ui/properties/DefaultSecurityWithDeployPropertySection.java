/*
 * Adds deploy handling to the security section: each refresh runs the full base refresh first,
 * then passes this section and the model to
 * WebProjectWithDeployPropertySection.disabledDeployItem.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class DefaultSecurityWithDeployPropertySection extends
		DefaultSecurityPropertySection {

	public DefaultSecurityWithDeployPropertySection() {
		super();
	}

	protected DefaultSecurityWithDeployPropertySection(String projectNatureId) {
		super(projectNatureId);
	}

	/**
	 * Final so subclasses cannot change this order of base refresh followed by the deploy call.
	 */
	@Override
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject,
				rootElement, referencedProjects);
		WebProjectWithDeployPropertySection.disabledDeployItem(this, model);
	}
}
