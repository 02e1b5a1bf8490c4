/*
 * Element that refers to running profiles through a runningProfiles attribute.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRunningProfilesReference extends IMFElement, IWebMLElement {

	public static final String RUNNING_PROFILES_ATTRIBUTE_NAME = "runningProfiles";
}
