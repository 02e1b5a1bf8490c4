package com.cyderex.ide.deploy.core;

/**
 * Adding or reordering constants changes ordinal() and the order of values().
 */
public enum ProjectType {
	/**
	 * An enterprise project.
	 * 
	 */
	ENTERPRISE,
	/**
	 * A data model project.
	 * 
	 */
	DATAMODEL,
	/**
	 * A web model project.
	 * 
	 */
	WEBMODEL,
	/**
	 * A module project.
	 * 
	 */
	MODULE,
	/**
	 * A web project.
	 * 
	 */
	WEBPROJECT,
	/**
	 * A mobile project.
	 * 
	 */
	MOBILE,
	/**
	 * A BPM project.
	 */
	BPM
}
