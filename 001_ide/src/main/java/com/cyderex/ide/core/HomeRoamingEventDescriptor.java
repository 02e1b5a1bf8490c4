/*
 * A single shared descriptor whose name is Home and whose event type is HomeEvent.
 */
package com.cyderex.ide.core;

public final class HomeRoamingEventDescriptor extends AbstractRoamingEventDescriptor {

	public static final HomeRoamingEventDescriptor INSTANCE = new HomeRoamingEventDescriptor();

	private HomeRoamingEventDescriptor() {
		super("Home", "HomeEvent");
	}

}
