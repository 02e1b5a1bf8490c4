/*
 * Keeps a properties file in the target project that maps each imported source project's name to
 * the id prefix used for it. Callers load the map, get a prefix from getIdCandidatePrefix (the
 * stored one or a random free one) and save the chosen prefix back. Failures are logged and not
 * thrown.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class ProjectImportPropertiesHelper {

	/*
	 * Stores the id prefix chosen for each imported project. The file is
	 * saved in the target project.
	 */
	private static final String PROJECT_IMPORT_PROPERTIES_FILENAME = "ProjectImport.properties";

	private ProjectImportPropertiesHelper() {
		super();
	}

	/**
	 * Never returns null. A missing file gives an empty map. An error while reading keeps whatever
	 * entries were loaded before it; any other failure is logged, and the map is returned as it
	 * stands.
	 */
	public static final SortedProperties loadProjectImportProperties(
			IProject tgxPrj) {
		SortedProperties props = new SortedProperties();
		try {
			IFile propsFile = tgxPrj.getFile(PROJECT_IMPORT_PROPERTIES_FILENAME);
			if (propsFile.exists()) {
				InputStream inStream = null;
				try {
					inStream = propsFile.getContents();
					props.load(inStream);
				} catch (Throwable e) {
					// unreadable file: go on with what has been loaded
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		return props;
	}

	/**
	 * Returns the prefix stored for this source project if it is not blank. Otherwise it picks a
	 * random entry from the suffixes that AbstractMFIdProvider reports as free: with 3 free
	 * values, nextInt(3) returns 0, 1 or 2. An empty free list makes nextInt(0) throw. The picked
	 * prefix is not stored; the caller must pass it to saveProjectImportProperties.
	 */
	@SuppressWarnings("unchecked")
	public static String getIdCandidatePrefix(SortedProperties props,
			IProject srcPrj) {
		String sourceProjectName = srcPrj.getName();
		String prefix = (String) props.get(sourceProjectName);
		if (!StringUtils.isBlank(prefix)) {
			return prefix;
		}
		List<String> freeValues = AbstractMFIdProvider.getFreeSuffixes(props, "");
		int index = RandomUtils.nextInt(freeValues.size());
		prefix = freeValues.get(index);
		return prefix;
	}

	/**
	 * If the stored prefix already equals idPrefix, nothing is written. Otherwise the caller's map
	 * is updated first and the whole map is then written out, so the map keeps the new prefix even
	 * if the write fails.
	 */
	@SuppressWarnings("unchecked")
	public static void saveProjectImportProperties(IProject tgxPrj,
			IProject srcPrj, SortedProperties props, String idPrefix) {
		try {
			String sourceProjectName = srcPrj.getName();
			String oldPrefix = (String) props.get(sourceProjectName);
			if (oldPrefix != null && oldPrefix.equals(idPrefix)) {
				return;
			}
			props.put(sourceProjectName, idPrefix);
			IFile propsFile = tgxPrj
					.getFile(PROJECT_IMPORT_PROPERTIES_FILENAME);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The map is serialized into memory first, because the IFile create and setContents
			// calls take an InputStream.
			props.store(out, "CydeRex project import properties");
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (propsFile.exists()) {
				// The true, true flags are the force and keepHistory arguments of
				// IFile.setContents.
				propsFile.setContents(in, true, true, null);
			} else {
				propsFile.create(in, true, null);
			}
			out.close();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}
}
