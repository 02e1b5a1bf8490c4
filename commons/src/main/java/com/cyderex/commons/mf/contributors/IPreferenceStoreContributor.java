package com.cyderex.commons.mf.contributors;

/**
 * A preference store the framework may read and write (given by a core contributor).
 */
public interface IPreferenceStoreContributor {

	String getString(String name);

	void setValue(String name, String value);

	void setToDefault(String name);
}
