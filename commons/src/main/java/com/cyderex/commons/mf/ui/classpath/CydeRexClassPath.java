package com.cyderex.commons.mf.ui.classpath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

/**
 * The bundles whose libraries a generated application is built with. The generation
 * configuration lists each installed one; ids of bundles that are not installed are skipped.
 */
public class CydeRexClassPath {

	/** The groups of the library container, as bits of its mask. */
	public static final int COMMONS = 2, RUNTIME = 4, COMPONENTS = 8, MVC = 16, BPM = 32;

	/** The bundle of the BPM components. */
	public static final String BPM_PLUGIN_ID = "com.cyderex.components.web.bpm";

	private final int mask;

	/** The libraries of the groups whose bits the mask has. */
	public CydeRexClassPath(int mask) {
		this.mask = mask;
	}

	/** The ids of the bundles of the chosen groups, in group order. */
	public List<String> getPluginIds() {
		Set<String> ids = new LinkedHashSet<String>();
		if ((mask & COMMONS) != 0) {
			ids.addAll(getCommonsLibPluginIds());
		}
		if ((mask & RUNTIME) != 0) {
			ids.addAll(getRuntimePluginIds());
		}
		if ((mask & COMPONENTS) != 0) {
			ids.addAll(getDefaultPluginComponentsIds());
		}
		if ((mask & MVC) != 0) {
			ids.addAll(getMvcPluginIds());
		}
		if ((mask & BPM) != 0) {
			ids.add(BPM_PLUGIN_ID);
		}
		return new ArrayList<String>(ids);
	}

	/**
	 * A library entry for each jar of the installed bundles of the chosen groups: the bundle file
	 * itself when it is a jar, else every jar under its folder. Bundles not installed are skipped.
	 */
	public IClasspathEntry[] getClasspathEntries() {
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
		for (String id : getPluginIds()) {
			Bundle bundle = Platform.getBundle(id);
			if (bundle == null) {
				continue;
			}
			File file;
			try {
				file = FileLocator.getBundleFile(bundle);
			} catch (IOException e) {
				continue;
			}
			List<File> jars = new ArrayList<File>();
			if (file.isFile()) {
				jars.add(file);
			} else {
				collectJars(file, jars);
			}
			for (File jar : jars) {
				entries.add(JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null, null));
			}
		}
		return entries.toArray(new IClasspathEntry[entries.size()]);
	}

	private static void collectJars(File folder, List<File> jars) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				collectJars(file, jars);
			} else if (file.getName().endsWith(".jar")) {
				jars.add(file);
			}
		}
	}

	/** The bundle holding the common libraries (commons). */
	public static List<String> getCommonsLibPluginIds() {
		return Collections.singletonList("com.cyderex.commons.base");
	}

	/** This build ships no separate runtime bundle: the runtime libraries stand in commons. */
	public static List<String> getRuntimePluginIds() {
		return Collections.emptyList();
	}

	/** This build ships no separate MVC bundle. */
	public static List<String> getMvcPluginIds() {
		return Collections.emptyList();
	}

	/** The built-in web component bundles every project may use. */
	public static List<String> getDefaultPluginComponentsIds() {
		return Arrays.asList("com.cyderex.components.web.content", "com.cyderex.components.web.controlflow",
				"com.cyderex.components.web.operation", "com.cyderex.components.web.session",
				"com.cyderex.components.web.utility", "com.cyderex.components.web.validation",
				"com.cyderex.components.web.ws");
	}
}
