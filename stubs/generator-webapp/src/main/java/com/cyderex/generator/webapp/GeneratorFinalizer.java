/*
 * Copies a jar into a temporary file in the same folder, replacing any expiry entry with one
 * holding the given milliseconds, then moves the copy over the original.
 */
package com.cyderex.generator.webapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN (generator engine): stamps the expiry date of a generated application into its run-time
 * jar, as the entry META-INF/expiration.properties (<code>expiration=&lt;milliseconds&gt;</code>).
 */
public final class GeneratorFinalizer {

	public static final String ENTRY = "META-INF/expiration.properties";

	private GeneratorFinalizer() {
	}

	public static void setExpirationDate(String jarPath, long expirationDate) throws IOException {
		File jar = new File(jarPath);
		File stamped = File.createTempFile("stamp", ".jar", jar.getParentFile());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(stamped))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().equals(ENTRY)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				copy(in, out);
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry(ENTRY));
			out.write(("expiration=" + expirationDate + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.closeEntry();
		}
		Files.move(stamped.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void copy(InputStream in, ZipOutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
