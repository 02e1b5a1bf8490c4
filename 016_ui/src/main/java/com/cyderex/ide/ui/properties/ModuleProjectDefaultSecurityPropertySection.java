package com.cyderex.ide.ui.properties;

/**
 * Property section for module projects with default security controls.
 */
public class ModuleProjectDefaultSecurityPropertySection extends
		DefaultSecurityPropertySection {

	/**
	 * Instantiates a new default security property section for module projects.
	 */
	public ModuleProjectDefaultSecurityPropertySection() {
		// Passes the module nature id to the inherited default security section.
		super("com.cyderex.ide.ModuleNature");
	}

}
