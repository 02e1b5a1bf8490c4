package com.cyderex.ide.ui.properties;

/**
 * Property section filter for no pointed containers which are not "currently
 * deployed" in module projects.
 */
public class ModuleProjectNoCurrentDeployPropertySectionFilter extends
		NoCurrentDeployPropertySectionFilter {

	/**
	 * Instantiates a new no current deploy property section filter for module
	 * projects.
	 */
	public ModuleProjectNoCurrentDeployPropertySectionFilter() {
		// Supplies the module nature id through the protected constructor of the parent filter.
		super("com.cyderex.ide.ModuleNature");
	}

}
