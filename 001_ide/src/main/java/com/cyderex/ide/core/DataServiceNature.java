/*
 * Project nature for data service projects; its only contribution is the one builder it names.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

/** 
 * This class handles the dataservice nature runtime ops 
 */
public final class DataServiceNature extends AbstractProjectNature {
	
	public static final String ID = "com.cyderex.ide.DataServiceNature";

	/**
	 * The single builder id given to the base nature class.
	 */
	@Override protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.core.dataserviceprojectbuilder");
	}
}
