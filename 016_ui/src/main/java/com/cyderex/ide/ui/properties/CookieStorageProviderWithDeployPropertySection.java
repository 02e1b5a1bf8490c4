/*
 * Extends the cookie storage provider section so that, after the inherited refresh has reloaded
 * and possibly locked the editors, the deploy helper from WebProjectWithDeployPropertySection is
 * applied to this section and the selected model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class CookieStorageProviderWithDeployPropertySection extends CookieStorageProviderPropertySection {

	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject, final IMFRootElement rootElement,
			final IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		// Called last, once every inherited editor has been refreshed.
		WebProjectWithDeployPropertySection.disabledDeployItem(this, model);
	}
}
