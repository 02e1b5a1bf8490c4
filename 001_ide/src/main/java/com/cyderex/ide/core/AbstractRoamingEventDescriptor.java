/*
 * Base for roaming event descriptors: it holds a name and an event type, each of which must be
 * non-empty, and builds its toString text once with computeAsString and then caches it.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

abstract class AbstractRoamingEventDescriptor implements IRoamingEventDescriptor {

	private final String name;
	private final String eventType;
	/**
	 * Cached text for toString, which stays null until the first call.
	 */
	private String asString;

	protected AbstractRoamingEventDescriptor(String name, String eventType) {
		this.name = name;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		this.eventType = eventType;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(eventType));
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String getEventType() {
		return eventType;
	}

	/**
	 * Produces text such as BackRoamingEventDescriptor {Back, BackEvent}, and subclasses may
	 * override it.
	 */
	protected String computeAsString() {
		return new StringBuilder(getClass().getSimpleName()).append(" {").append(getName()).append(", ")
				.append(getEventType()).append("}").toString();
	}

	/**
	 * Do not override this method.
	 */
	@Override
	public final String toString() {
		if (asString == null) {
			asString = computeAsString();
		}
		// If an override of computeAsString returns null, the default Object text is used and
		// cached instead.
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

}
