/*
 * Holds a single path string, taken from a linked resource's "@path" value, copied from another
 * instance or given directly. Equality and hash code depend only on that path, so instances with
 * the same path match as set members or map keys.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.ide.model.ILinkedResource;

@Deprecated
public class LinkedResourceInfo {
	private String path;

	public LinkedResourceInfo(final ILinkedResource resource) {
		this.path = resource.valueOf("@path");
	}

	public LinkedResourceInfo(final LinkedResourceInfo resInfo) {
		this.path = resInfo.path;
	}

	public LinkedResourceInfo(final String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof LinkedResourceInfo)) {
			return false;
		}
		final LinkedResourceInfo otherInfo = (LinkedResourceInfo) obj;
		return path.equals(otherInfo.path);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

}
