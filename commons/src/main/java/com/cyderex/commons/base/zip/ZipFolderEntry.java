package com.cyderex.commons.base.zip;

/** A folder of a zip archive. */
public final class ZipFolderEntry extends ZipContainerEntry {

	ZipFolderEntry(ZipContainerEntry parent, String name) {
		super(parent, name);
	}
}
