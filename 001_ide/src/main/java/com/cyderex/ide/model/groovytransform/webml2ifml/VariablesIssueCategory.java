package com.cyderex.ide.model.groovytransform.webml2ifml;

import javax.annotation.Nullable;

/**
 * Uses the same four-field layout as HelpersIssueCategory. The single constant's description
 * template carries the ${old} placeholder, and its title template does not.
 */
enum VariablesIssueCategory {

	/**
	 * Variable renamed for IFML-specific reasons
	 */
	RENAME_4_IFML(
			"Renamed Variable",
			"The ${old} input variable from CydeRex 7 has been renamed in order to comply with new modeling concepts.",
			"Renamed Variables (IFML)",
			"Some script and template input variables from CydeRex 7 have been reneamed in order to comply with new IFML modeling concepts. References to those variables should be changed to use the new name.")			
	;
	
	/**
	 * The template for the title of an issue 
	 */
	final String titleTemplate;
	
	/**
	 * The template for the description of an issue
	 */
	final @Nullable String descriptionTemplate;
	
	/**
	 * The generic title of this category
	 */
	final String genericTitle;
	
	/**
	 * The generic description of this category
	 */
	final @Nullable String genericDescription;
	
	/** 
	 * Creates a new variables issue category
	 * 
	 * @param titleTemplate
	 * @param descriptionTemplate
	 * @param genericTitle
	 * @param genericDescription
	 */
	private VariablesIssueCategory(String titleTemplate, @Nullable String descriptionTemplate, 
			String genericTitle, @Nullable String genericDescription) {
		// Values are stored as given. Only the two description fields are marked @Nullable.
		this.titleTemplate = titleTemplate;
		this.descriptionTemplate = descriptionTemplate;
		this.genericTitle = genericTitle;
		this.genericDescription = genericDescription;
	}
	
}
