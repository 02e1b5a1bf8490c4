/*
 * Holds the thread, location and variable types a debug runtime offers. The constructor wraps each
 * list read-only, and each getter returns its wrapper.
 */
package com.cyderex.debug.profile;

import java.util.Collections;
import java.util.List;

/** What a debug runtime offers: its thread, location and variable types. */
public class DebugProfile {

	private final List<? extends IThreadType> threadTypes;
	private final List<? extends ILocationType> locationTypes;
	private final List<? extends IVariableType> variableTypes;

	/**
	 * Each list is wrapped, not copied, so later changes to a passed list show through the
	 * getters. A null list throws NullPointerException.
	 */
	public DebugProfile(List<? extends IThreadType> threadTypes, List<? extends ILocationType> locationTypes,
			List<? extends IVariableType> variableTypes) {
		this.threadTypes = Collections.unmodifiableList(threadTypes);
		this.locationTypes = Collections.unmodifiableList(locationTypes);
		this.variableTypes = Collections.unmodifiableList(variableTypes);
	}

	public List<? extends IThreadType> getThreadTypes() {
		return threadTypes;
	}

	public List<? extends ILocationType> getLocationTypes() {
		return locationTypes;
	}

	public List<? extends IVariableType> getVariableTypes() {
		return variableTypes;
	}
}
