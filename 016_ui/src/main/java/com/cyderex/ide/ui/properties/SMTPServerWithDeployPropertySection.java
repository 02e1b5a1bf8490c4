/*
 * SMTP server section whose refresh runs the full inherited refresh and then passes this section
 * and the model to WebProjectWithDeployPropertySection.disabledDeployItem.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class SMTPServerWithDeployPropertySection extends SMTPServerPropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		// Runs after super.refresh, so whatever it sets on this section is applied last.
		WebProjectWithDeployPropertySection.disabledDeployItem(this, model);

	}

}
