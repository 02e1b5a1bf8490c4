/*
 * A mobile property section for the web model whose own refresh body is empty, so its content
 * comes from AbstractMobilePropertySection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class WebModelMobilePropertySection extends AbstractMobilePropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
	}

}
