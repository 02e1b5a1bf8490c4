/*
 * Extracts every entry of a zip or jar archive into a destination folder, resolving each entry's
 * path canonically and refusing any that lands outside it. The archive is always closed, and each
 * entry's streams are closed after copying.
 */
package com.cyderex.commons.startup.commons.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/** Unpacks zip and jar archives. */
public final class JarHelper {

	private JarHelper() {
	}

	/** Unpacks every entry of the archive below the folder; entries leaving it are refused. */
	public static void unjarDir(File jarFile, File destinationDir) throws IOException {
		// The trailing separator makes the prefix test exact: with root /out/, a target /outside/x
		// fails even though its path begins with /out.
		String root = destinationDir.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(jarFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destinationDir, entry.getName());
				// Canonical paths resolve ".." segments, so an entry "../x" aborts the whole
				// unpack; entries written before it stay on disk.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry may come without a folder entry of its own, so its parent folders
				// are created here.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
		} finally {
			zip.close();
		}
	}
}
