/*
 * Decides whether a properties section applies to a model element. It finds the workspace file
 * that holds the element's root, then checks that file's project for any of four project natures.
 * The constructor flag chooses whether elements in such projects are kept or excluded.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Filters model elements by whether their project has one of the CydeRex
 * model natures.
 */
abstract class AbstractHasOwnerDomainModelPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	private final boolean keepWithNature;

	protected AbstractHasOwnerDomainModelPropertySectionFilter(boolean keepWithNature) {
		this.keepWithNature = keepWithNature;
	}

	/**
	 * Does not call the superclass evaluateModel; this check alone decides the result.
	 */
	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		// A null model, root or file gives false whatever keepWithNature is, so an element not
		// backed by a workspace file never passes either variant.
		if (model == null) {
			return false;
		}
		IMFRootElement rootElement = model.getRootElement();
		if (rootElement == null) {
			return false;
		}
		IFile file = MFPlugin.getDefault().getFile(rootElement);
		if (file == null) {
			return false;
		}
		IProject project = file.getProject();
		// The checks stop at the first nature found; one match is enough.
		boolean hasNature = ProjectNatures.hasNature(project,
				"com.cyderex.ide.wrprojectnature")
		|| ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")
		|| ProjectNatures.hasNature(project,
				"com.cyderex.ide.DataServiceNature")
				|| ProjectNatures.hasNature(project,
						"com.cyderex.ide.DataModelNature");
		// For example, with keepWithNature false, a project that has DataModelNature is excluded.
		return hasNature == keepWithNature;
	}

}
