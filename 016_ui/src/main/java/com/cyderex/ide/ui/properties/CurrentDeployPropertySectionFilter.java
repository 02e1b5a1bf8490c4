/*
 * Accepts an element when whether its model root's @localDeploy is non-empty matches the
 * configured flag, optionally requiring the owning project's generic nature to equal a given id.
 * Unchangeable database elements are also limited to the mapping and XML sections. The public
 * constructor requires the attribute to be set and checks no nature.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IDatabase;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Passes elements whose model root has localDeploy set (or unset, per isSetFlag), optionally
 * limited to projects of one CydeRex nature.
 */
public class CurrentDeployPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	private final boolean isSetFlag;

	private final String fNatureId;

	protected CurrentDeployPropertySectionFilter(final boolean isSetFlag, final String natureId) {
		this.isSetFlag = isSetFlag;
		fNatureId = natureId;
	}

	public CurrentDeployPropertySectionFilter() {
		this(true, null);
	}


	@Override
	public boolean evaluateModel(final IMFElement model, ISectionDescriptor descriptor) {
		if (model == null) {
			return false;
		}
		
		// This check applies only when a descriptor is given. For example, an unchangeable
		// database offered to any other section class is rejected, while a mapping or XML section
		// falls through to the later checks.
		if (descriptor != null 
				&& model instanceof IDatabase
				&& WebMLElementHelper.getUnchangeableIds().contains(model.valueOf("@id"))) {
			ISection section = descriptor.getSectionClass();
			if (!(section instanceof DatabaseMappingPropertySection) && !(section instanceof WebMLElementXMLPropertySection)) {
				return false;
			}
		}
		
		final IMFRootElement rootElement = model.getRootElement();
		if (rootElement == null) {
			return false;
		}
		// This step is skipped when no nature id is configured. Otherwise the element fails if the
		// root has no file, the project has a null or empty generic nature, or that nature
		// differs.
		if (fNatureId != null) {
			final IFile file = MFPlugin.getDefault().getFile(rootElement);
			if (file == null) {
				return false;
			}
			final IProject project = file.getProject();
			final String natureId = CydeRexNatures.getGenericWRNature(project);
			if (Strings.isNullOrEmpty(natureId)) {
				return false;
			}
			if (!natureId.equals(fNatureId)) {
				return false;
			}
		}
		// Null and empty both count as unset. For example, with isSetFlag false, an empty
		// @localDeploy passes and "x" fails.
		final boolean isSet = !Strings.isNullOrEmpty(rootElement.valueOf("@localDeploy"));
		if (isSetFlag == isSet) {
			return true;
		}
		return false;
	}
}
