/*
 * Tests the kind and flags of a resource delta.
 */
package com.cyderex.commons.eclipse.core.resources;

import org.eclipse.core.resources.IResourceDelta;

public final class ResourceDeltas {

	private ResourceDeltas() {
	}

	public static boolean isAdded(IResourceDelta delta) {
		return delta.getKind() == IResourceDelta.ADDED;
	}

	public static boolean isRemoved(IResourceDelta delta) {
		return delta.getKind() == IResourceDelta.REMOVED;
	}

	public static boolean isChanged(IResourceDelta delta) {
		return delta.getKind() == IResourceDelta.CHANGED;
	}

	/** Whether the resource (a project) was opened. */
	public static boolean isOpened(IResourceDelta delta) {
		// The OPEN flag marks a change of a project's open state either way, so accessibility
		// after the change tells an opening from a closing.
		return isChanged(delta) && (delta.getFlags() & IResourceDelta.OPEN) != 0 && delta.getResource().isAccessible();
	}

	/** Whether the project's description (e.g. its natures) changed. */
	public static boolean isDescriptionChanged(IResourceDelta delta) {
		// A bitwise test, since one delta can carry several flags at once.
		return isChanged(delta) && (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0;
	}
}
