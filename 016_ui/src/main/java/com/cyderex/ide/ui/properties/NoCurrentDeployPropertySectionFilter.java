package com.cyderex.ide.ui.properties;

/**
 * Property section filter for no pointed containers which are not "currently
 * deployed" in the project.
 */
public class NoCurrentDeployPropertySectionFilter extends
		CurrentDeployPropertySectionFilter {

	/**
	 * Instantiates a new no current deploy property section filter.
	 */
	public NoCurrentDeployPropertySectionFilter() {
		// Passes no nature id. Subclasses supply one through the protected constructor.
		this(null);
	}

	/**
	 * Instantiates a new no current deploy property section filter for a project
	 * nature.
	 *
	 * @param natureId the project nature id
	 */
	protected NoCurrentDeployPropertySectionFilter(final String natureId) {
		// The false flag sets this filter apart from its parent, and the nature id is passed on
		// unchanged.
		super(false, natureId);
	}
	
	
}
