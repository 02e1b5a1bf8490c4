/*
 * Grouping element for running profiles, returned as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IRunningProfiles extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "RunningProfiles";

	public List<IRunningProfile> getRunningProfileList();
}
