package com.cyderex.commons.base.zip;

import com.google.common.io.ByteSource;

/** A file of a zip archive, with its content in memory. */
public final class ZipFileEntry extends ZipResourceEntry {

	private final byte[] content;

	ZipFileEntry(ZipContainerEntry parent, String name, byte[] content) {
		super(parent, name);
		this.content = content;
	}

	public ByteSource asByteSource() {
		return ByteSource.wrap(content);
	}

	public long getSize() {
		return content.length;
	}
}
