/*
 * A roaming event descriptor gives a name and an event type string.
 */
package com.cyderex.ide.core;

public interface IRoamingEventDescriptor {

	public String getName();

	public String getEventType();

}
