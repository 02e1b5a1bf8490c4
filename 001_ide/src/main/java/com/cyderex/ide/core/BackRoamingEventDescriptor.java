/*
 * Single shared roaming event descriptor named Back, with event type BackEvent.
 */
package com.cyderex.ide.core;

public final class BackRoamingEventDescriptor extends AbstractRoamingEventDescriptor {

	public final static BackRoamingEventDescriptor INSTANCE = new BackRoamingEventDescriptor();

	private BackRoamingEventDescriptor() {
		super("Back", "BackEvent");
	}

}
