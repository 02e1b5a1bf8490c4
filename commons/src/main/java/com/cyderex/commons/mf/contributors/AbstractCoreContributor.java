package com.cyderex.commons.mf.contributors;

/**
 * What a product contributes to the framework core (extension point
 * com.cyderex.commons.mf.coreContributors, attribute "class").
 */
public abstract class AbstractCoreContributor extends AbstractMFExecutableExtension {

	protected AbstractCoreContributor() {
		super(0);
	}

	/** The preference store the framework uses, null if none. */
	public IPreferenceStoreContributor getPreferenceStoreContributor() {
		return null;
	}
}
