/*
 * Builds an in-memory tree of a zip archive in one pass. Each entry name is split into segments,
 * every segment but the last becomes a folder created on demand under the root, and the last
 * becomes either a file holding the entry's bytes or an empty folder.
 */
package com.cyderex.commons.base.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

/** The tree of a zip archive's entries, read at once; its folders exist even when the archive lists only their files. */
public final class ZipResource extends ZipContainerEntry {

	private ZipResource() {
		super(null, "");
	}

	/** Reads the archive. */
	public static ZipResource create(ByteSource source) throws IOException {
		ZipResource root = new ZipResource();
		InputStream in = source.openStream();
		try {
			ZipInputStream zip = new ZipInputStream(in);
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Backslashes count as separators, so "a\b.txt" and "a/b.txt" reach the same
				// place; empty segments from a leading '/' or "//" are skipped below.
				String[] segments = entry.getName().replace('\\', '/').split("/");
				ZipContainerEntry container = root;
				int last = segments.length - 1;
				for (int i = 0; i < last; i++) {
					if (!segments[i].isEmpty()) {
						container = container.folder(segments[i]);
					}
				}
				// A name made only of '/' splits to no segments (last is -1, so the length test
				// must come first), and an empty name to one empty segment; both add nothing.
				if (segments.length == 0 || segments[last].isEmpty()) {
					continue;
				}
				if (entry.isDirectory()) {
					container.folder(segments[last]);
				} else {
					// ByteStreams.toByteArray reads only to the end of the current zip entry; a
					// later entry at the same path replaces this one.
					container.add(new ZipFileEntry(container, segments[last], ByteStreams.toByteArray(zip)));
				}
			}
		} finally {
			in.close();
		}
		return root;
	}
}
