package com.cyderex.commons.base.zip;

/** A file or folder of a zip archive, at a path relative to the archive's root ("a/b/c.txt"). */
public abstract class ZipResourceEntry {

	private final ZipContainerEntry parent;

	private final String name;

	ZipResourceEntry(ZipContainerEntry parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The parent folder, null for the archive's root. */
	public ZipContainerEntry getParent() {
		return parent;
	}

	/** The path from the archive's root, without leading or trailing '/'; "" for the root. */
	public String getPath() {
		if (parent == null) {
			return "";
		}
		String parentPath = parent.getPath();
		return parentPath.isEmpty() ? name : parentPath + "/" + name;
	}

	@Override
	public String toString() {
		return getPath();
	}
}
