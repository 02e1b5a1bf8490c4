package com.cyderex.ide.model.groovytransform.webml2ifml;

import javax.annotation.Nullable;

/**
 * The enumeration of all known categories of migration issues related to helper
 * functions
 */
enum HelpersIssueCategory {
	/**
	 * Function renamed for IFML-specific reasons
	 */
	RENAME_4_IFML(
			"Renamed Function",
			"The ${old} function from CydeRex 7 has been renamed in order to comply with new modeling concepts.",
			"Renamed Functions (IFML)",
			"Some helper functions from CydeRex 7 have been reneamed in order to comply with new IFML modeling concepts. References to those functions should be changed to use the new name."),
	
	/**
	 * Function renamed for API cleanup reasons
	 */
	RENAME_4_CLEANUP(
			"Renamed Function",
			"The ${old} function from CydeRex 7 has been renamed to improve API quality.",
			"Renamed Functions",
			"Some helper functions from CydeRex 7 have been reneamed as part of a larger restructuring of the helpers API. References to those functions should be changed to use the new name."),
			
	/**
	 * Function renamed and minor problems for IFML-specific reasons
	 */
	RENAME_WITHNOTES_4_IFML(
			"Renamed Function with Minor Differences",
			"The ${old} function from CydeRex 7 has been renamed in order to comply with new modeling concepts. The new function may show some minor behavioral changes that should be safe to ignore in most cases: see replacemnet notes for details.",
			"Renamed Functions with Minor Differences (IFML)",
			"Some helper functions from CydeRex 7 have been reneamed in order to comply with new IFML modeling concepts. The new versions of those functions also include some minor differences that clients should be aware of. References to those functions should generally be safe to change to use the new name, provided that the issues do not impact the client."),
			
	/**
	 * Function renamed and minor problems for API cleanup reasons
	 */
	RENAME_WITHNOTES_4_CLENUP(
			"Renamed Function with Minor Differences",
			"The ${old} function from CydeRex 7 has been renamed to improve API quality. The new function may show some minor behavioral changes that should be safe to ignore in most cases: see replacemnet notes for details.",
			"Renamed Functions with Minor Differences",
			"Some helper functions from CydeRex 7 have been reneamed as part of a larger restructuring of the helpers API. The new versions of those functions also include some minor differences that clients should be aware of. References to those functions should generally be safe to change to use the new name, provided that the issues do not impact the client."),
	
	/**
	 * Functions renamed and changed functionality in a breaking way (but should have a migration path)
	 * for IFML-specific reasons 
	 */	
	RENAME_CHANGE_4_IFML(
			"Renamed and Changed Function",
			"The ${old} function from CydeRex 7 has been renamed in order to comply with new modeling concepts. In addition," +
					" the functionality of ${old} has been changed, requiring it to be replaced completely in some cases.",
			"Renamed and Changed Functions (IFML)",
			"Some helper functions from CydeRex 7 have changed in order to comply with new IFML modeling concepts. Changes may include added/removed" +
					" arguments, changed argument/return type and changed name. Usages of those functions should be refactored to use the new name and syntax."),	
					
	/**
	 * Functions renamed and changed functionality in a breaking way (but should have a migration path)
	 * for API cleanup reasons 
	 */	
	RENAME_CHANGE_4_CLEANUP(
			"Renamed and Changed Function",
			"The ${old} function from CydeRex 7 has been renamed to improve API quality. The new function(s) may not exactly match the functionality of ${old}: see replacemnet notes for details.",
			"Renamed and Changed Functions",
			"Some helper functions from CydeRex 7 have changed as part of a larger restructuring of the helpers API. Changes may include added/removed" +
					" arguments, changed argument/return type and changed name. Usages of those functions should be refactored to use the new name and syntax."),
					
	/**
	 * Functions removed with no real alternative (or only an alternative involving non-trivial rewriting)
	 * for IFML-specific reasons 
	 */	
	NOEQUIV_4_IFML(
			"Function with No Equivalent",
			"The ${old} function from CydeRex 7 is no longer ordinarily used with the new modeling concepts and has therefore been removed. " +
					"The same functionality may be obtained only by rewriting the code: see replacemnet notes for details.",
			"Functions with No Equivalent (IFML)",
			"Some helper functions from CydeRex 7 have been removed since they are no longer needed because of the new IFML modeling concepts. Code using those " +
					"functions should no longer be needed or should require major rewrites for other reasons anyway."),

	/**
	 * Functions removed with no real alternative (or only an alternative involving non-trivial rewriting)
	 * for API cleanup reasons 
	 */	
	NOEQUIV_4_CLEANUP(
			"Function with No Equivalent",
			"The ${old} function from CydeRex 7 is no longer ordinarily used with the new improved API and has therefore been removed. " +
					"The same functionality may be obtained only by rewriting the code: see replacemnet notes for details.",
			"Functions with No Equivalent",
			"Some helper functions from CydeRex 7 have been removed since they are no longer needed because of a larger restructuring of the" +
					" helpers API. Code using those functions should no longer be needed or should require major rewrites for other reasons anyway."),
					
	/**
	 * Functions removed and without equivalent because they are not recommended/no longer used
	 * and probably there is exist no (or no ordinary) usages in CydeRex applications.
	 */
	REMOVED_4_CLEANUP(
			"Function with No Equivalent",
			"The ${old} function from CydeRex 7 was not ordinarily used and has been removed from the API. There is no recommended way of " +
					"obtaining the same functionality.",
			"Functions with No Equivalent (previously unused)",
			"Some helper functions from CydeRex 7 have been removed since they were deprecated or not in ordinary use. Code using those " +
					"functions should be rewritten manually."),
					
	/**
	 * Functions from the deprecated/undocumented/not-recommended set that have been renamed for cleanup reasons.
	 */
	UNDOC_RENAME(
			"Undocumented Renamed Function",
			"The UNDOCUMENTED ${old} function from CydeRex 7 has been renamed.",
			"Undocumented Renamed Functions",
			"Some UNDOCUMENTED helper functions from CydeRex 7 have been reneamed as part of a larger restructuring of the helpers API. References to those functions should " +
					"be changed to use the new name. Please note that using undocumented functions should be avoided since they may change at any time in the future without notice."),
					
	/**
	 * Functions from the deprecated/undocumented/not-recommended set that have been changed in a breaking way (but there should be a migration path).
	 */
	UNDOC_CHANGE(
			"Undocumented Changed Function",
			"The UNDOCUMENTED ${old} function from CydeRex 7 has been changed in a breaking way. " +
					"Code should be reviewed and possibly rewritten: see replacemnet notes for details.",
			"Undocumented Changed Functions",
			"Some UNDOCUMENTED helper functions from CydeRex 7 have changed as part of a larger restructuring of the helpers API. Changes may include added/removed" +
					" arguments, changed argument/return type and changed name. Usages of those functions should be refactored to use the new name and syntax." +
					" Please note that using undocumented functions should be avoided since they may change at any time in the future without notice."),
					
	/**
	 * Functions from the deprecated/undocumented/not-recommended set that have been removed with no real alternative.
	 */
	UNDOC_NOEQUIV(
			"Undocumented Function with No Equivalent",
			"The UNDOCUMENTED ${old} function from CydeRex 7 has been removed from the API. The same functionality may be obtained " +
					"only by rewriting the code: see replacemnet notes for details.",
			"Undocumented Functions with No Equivalent",
			"Some UNDOCUMENTED helper functions from CydeRex 7 have been removed as part of a larger restructuring of the helpers API. Code using those functions should be rewritten manually."),
			
	/**
	 * Functions from the deprecated/undocumented/not-recommended set that have been removed and not equivalent (because they were previously unused).
	 */
	UNDOC_REMOVED(
			"Undocumented Removed Function",
			"The UNDOCUMENTED ${old} function from CydeRex 7 has been removed from the API. There is no recommended way of " +
					"obtaining the same functionality.",
			"Undocumented Removed Functions",
			"Some UNDOCUMENTED helper functions from CydeRex 7 have been removed as part of a larger restructuring of the helpers API. There is no recommended way of obtaining the same functionality."),			
			/**
			 * Each constant holds a title template, a description template, a generic title and a
			 * generic description, in constructor order. Every description template contains an
			 * unfilled ${old} placeholder, while no title template does. Several constants share
			 * one title template: the two RENAME_4_* constants both use "Renamed Function", and
			 * NOEQUIV_4_IFML, NOEQUIV_4_CLEANUP and REMOVED_4_CLEANUP all use "Function with No
			 * Equivalent". The title alone therefore does not identify the category. The generic
			 * titles, by contrast, are all distinct here. Constants come in pairs: an IFML reason
			 * with an API cleanup reason, followed by the UNDOC_* group. Reordering them changes
			 * ordinal() and the order of values().
			 */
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
	 * Creates a new helpers issue category
	 * 
	 * @param titleTemplate
	 * @param descriptionTemplate
	 * @param genericTitle
	 * @param genericDescription
	 */
	private HelpersIssueCategory(String titleTemplate, @Nullable String descriptionTemplate, 
			String genericTitle, @Nullable String genericDescription) {
		// Values are stored as given, with no check or copy. Only the two description fields are
		// marked @Nullable. Every constant above does pass text for them, but code reading them
		// should still allow null.
		this.titleTemplate = titleTemplate;
		this.descriptionTemplate = descriptionTemplate;
		this.genericTitle = genericTitle;
		this.genericDescription = genericDescription;
	}

}
