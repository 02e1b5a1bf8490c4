/*
 * Holds one shared debug profile, built once from every constant of ThreadType, LocationType and
 * VariableType in declaration order.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.DebugProfile;

import java.util.Arrays;

/** The debug profile of the web run time. */
public final class WebDebugAdapter {

	private static final DebugProfile PROFILE = new DebugProfile(Arrays.asList(ThreadType.values()), Arrays.asList(LocationType.values()),
			Arrays.asList(VariableType.values()));

	private WebDebugAdapter() {
	}

	public static DebugProfile getProfile() {
		return PROFILE;
	}
}
