/*
 * Sets up the base sub-project wizard for the DataModelNature project type with its banner image;
 * no template parameters are supplied, since computeParams returns null.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.WebMLImages;

import java.util.Map;

public class DomainModelProjectWizard extends AbstractEnterpriseSubProjectWizard {
	
	public DomainModelProjectWizard() {
		super("com.cyderex.ide.DataModelNature", "DomainModel Project", true,
				WebMLImages.ADD_DATAMODEL_PROJECT_WIZBAN.getDescriptor());
	}

	@Override
	protected Map<String, Object> computeParams(String projectId) {
		return null;
	}
	
}
