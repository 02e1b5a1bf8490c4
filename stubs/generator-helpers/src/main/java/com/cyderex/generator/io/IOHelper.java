package com.cyderex.generator.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** STAND-IN (generator engine): file helpers and the filters of style projects. */
public final class IOHelper {

	/** Leaves out version-control and build folders. */
	public static final FilenameFilter CVS_AWARE_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return !name.equals("CVS") && !name.equals(".svn") && !name.equals(".git") && !name.equals(".Temp~");
		}
	};

	/** The files a style project's resources hold: everything but hidden and project files. */
	public static final FilenameFilter STYLE_FILE_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return !name.startsWith(".") && !name.equals("Properties.wr");
		}
	};

	/** The folders of a style project's resources. */
	public static final FilenameFilter STYLE_DIR_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return CVS_AWARE_FILTER.accept(dir, name) && !name.startsWith(".") && !name.equals("bin") && !name.equals("META-INF");
		}
	};

	private IOHelper() {
	}

	/**
	 * Copies the folder's tree into the target, replacing files, taking only the names the name
	 * filter accepts and the files the file filter accepts (each may be null).
	 */
	public static void copyDirectory(File source, File target, FilenameFilter nameFilter, FileFilter fileFilter) throws IOException {
		File[] children = source.listFiles();
		if (children == null) {
			throw new IOException("Not a folder: " + source);
		}
		target.mkdirs();
		for (File child : children) {
			if (nameFilter != null && !nameFilter.accept(source, child.getName())) {
				continue;
			}
			if (fileFilter != null && !fileFilter.accept(child)) {
				continue;
			}
			File copy = new File(target, child.getName());
			if (child.isDirectory()) {
				copyDirectory(child, copy, nameFilter, fileFilter);
			} else {
				Files.copy(child.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
