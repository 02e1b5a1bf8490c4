/*
 * Builds OUT/plugins and config.ini from the listed jars in passes over them, sorted by file name.
 * First each .bnd file other than wrap.bnd claims the jars whose names start with its -inputs
 * prefixes and has bnd build one bundle from them. Then each unclaimed jar is copied if its
 * manifest names a bundle, or wrapped with wrap.bnd if its file name carries a version, and left
 * out otherwise. The bundles map carries the file names through these passes, through the
 * unpacking of UNPACKED bundles and into osgi.bundles. OUT is deleted first, so every run starts
 * empty.
 */
import aQute.bnd.osgi.Analyzer;
import aQute.bnd.osgi.Builder;
import aQute.bnd.osgi.Jar;
import aQute.bnd.osgi.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Assembles the Equinox installation of the IDE from the jars Maven resolved:
 * {@code java -cp bnd.jar Assemble.java JARS_LIST BND_DIR LAUNCHER_FRAGMENT OUT}, JARS_LIST holding the jars'
 * paths as a class path.
 * Bundles go to OUT/plugins as {@code <symbolic name>_<version>.jar}; the jars named by a .bnd
 * file of BND_DIR (its {@code -inputs}) are made into that bundle with bnd; other plain jars are
 * wrapped with wrap.bnd; a bnd-made bundle keeps its inputs' META-INF/services. The launcher's native
 * fragment is unpacked beside them, and OUT/configuration/config.ini lists every bundle.
 */
public class Assemble {

	/** Bundles started at launch, with their start level ("" = default level). */
	private static final Map<String, String> STARTED = new LinkedHashMap<>();
	static {
		// Level "2" is written as "@2:start"; the empty level of core.runtime is written as
		// "@start".
		STARTED.put("org.eclipse.equinox.common", "2");
		STARTED.put("org.apache.felix.scr", "2");
		STARTED.put("org.eclipse.equinox.event", "2");
		STARTED.put("org.apache.aries.spifly.dynamic.bundle", "2");
		STARTED.put("org.eclipse.core.runtime", "");
	}
	/**
	 * Bundles installed as folders: their code reads their files as files (drivers, Ant scripts and tasks, documents,
	 * Welcome pages, built-in styles and component types).
	 */
	private static final List<String> UNPACKED = Arrays.asList("com.cyderex.commons.db", "com.cyderex.ide.ui.doc.user",
			"org.apache.ant", "com.cyderex.ide.branding", "com.cyderex.generator.mobile", "com.cyderex.generator.webapp",
			"com.cyderex.components.web.content", "com.cyderex.components.mobile.content", "Reports");

	/**
	 * The lazy first group stops at the first '-' that is followed by a digit:
	 * "commons-io-2.11.0.jar" gives "commons-io" and "2.11.0", and "x-1.0-Final.jar" gives "x" and
	 * "1.0-Final".
	 */
	private static final Pattern FILE_VERSION = Pattern.compile("(.+?)-(\\d[^-]*(?:-.*)?)\\.jar");

	public static void main(String[] args) throws Exception {
		// args[0] names a file whose content is the class path, split on the platform's path
		// separator below.
		String jarsList = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8").trim();
		File bndDir = new File(args[1]);
		File launcherFragment = new File(args[2]);
		File out = new File(args[3]);
		File plugins = new File(out, "plugins");
		// Clearing OUT first keeps bundles from an earlier run out of plugins and config.ini.
		deleteTree(out);
		plugins.mkdirs();

		List<File> jarList = new ArrayList<>();
		for (String path : jarsList.split(File.pathSeparator)) {
			// Entries that are not jars, such as class folders, are skipped.
			if (path.endsWith(".jar")) {
				jarList.add(new File(path));
			}
		}
		File[] jars = jarList.toArray(new File[0]);
		// Sorting by file name makes the prefix matches and the order of bundles in config.ini the
		// same on every run.
		Arrays.sort(jars, (a, b) -> a.getName().compareTo(b.getName()));
		// Jars still unclaimed by a .bnd file; the second pass handles whatever is left here.
		List<File> remaining = new ArrayList<>(Arrays.asList(jars));
		Map<String, String> bundles = new LinkedHashMap<>();

		// wrap.bnd is left out here because the second pass uses it for plain jars; the sort fixes
		// the build order of the .bnd files.
		File[] bndFiles = bndDir.listFiles((dir, name) -> name.endsWith(".bnd") && !name.equals("wrap.bnd"));
		Arrays.sort(bndFiles);
		for (File bndFile : bndFiles) {
			Properties instructions = new Properties();
			try (InputStream in = new FileInputStream(bndFile)) {
				instructions.load(in);
			}
			List<File> inputs = new ArrayList<>();
			// Each prefix is matched with startsWith against every jar, so one prefix can claim
			// several jars.
			for (String prefix : instructions.getProperty("-inputs").split(",")) {
				for (File jar : jars) {
					if (jar.getName().startsWith(prefix.trim())) {
						inputs.add(jar);
					}
				}
			}
			if (inputs.isEmpty()) {
				throw new IllegalStateException("No input jar for " + bndFile);
			}
			// Jars claimed by this .bnd file no longer reach the second pass.
			remaining.removeAll(inputs);
			try (Builder builder = new Builder()) {
				builder.setProperties(bndFile);
				// Both keys are read from instructions by this tool; they are unset on the
				// builder, which gets the matched jars as its class path.
				builder.unsetProperty("-inputs");
				builder.unsetProperty("-inputs-in-lib");
				builder.setClasspath(inputs.toArray(new File[0]));
				Jar bundle = builder.build();
				// Any bnd error stops the whole assembly with an exception.
				check(builder.getErrors(), bndFile);
				String bsn = builder.getProperty("Bundle-SymbolicName");
				String version = builder.getProperty("Bundle-Version");
				// the inputs' service declarations (ServiceLoader), which bnd does not carry over by itself
				List<Jar> opened = new ArrayList<>();
				try {
					for (File input : inputs) {
						Jar jar = new Jar(input);
						opened.add(jar);
						for (Map.Entry<String, Resource> resource : jar.getResources().entrySet()) {
							if (resource.getKey().startsWith("META-INF/services/")) {
								// When the bundle already has this service file, the two are
								// joined with a newline between them, so the providers of both
								// stay listed, and the result replaces the old one.
								Resource previous = bundle.getResource(resource.getKey());
								if (previous == null) {
									bundle.putResource(resource.getKey(), resource.getValue(), false);
								} else {
									java.io.ByteArrayOutputStream merged = new java.io.ByteArrayOutputStream();
									try (InputStream in = previous.openInputStream()) {
										in.transferTo(merged);
									}
									merged.write('\n');
									try (InputStream in = resource.getValue().openInputStream()) {
										in.transferTo(merged);
									}
									bundle.putResource(resource.getKey(),
											new aQute.bnd.osgi.EmbeddedResource(merged.toByteArray(), 0L), true);
								}
							}
						}
					}
					// the input jars themselves under lib/, where the platform's Ant support looks for Ant's jars
					if ("true".equals(instructions.getProperty("-inputs-in-lib"))) {
						for (File input : inputs) {
							Matcher name = FILE_VERSION.matcher(input.getName());
							// The version is dropped from the name: "ant-launcher-1.10.14.jar"
							// becomes lib/ant-launcher.jar, and a name without a version only
							// loses ".jar".
							bundle.putResource("lib/" + (name.matches() ? name.group(1) : input.getName().replace(".jar", "")) + ".jar",
									new aQute.bnd.osgi.FileResource(input), true);
						}
					}
					bundle.write(new File(plugins, bsn + "_" + version + ".jar"));
				} finally {
					// The inputs stay open until the bundle is written, since service files copied
					// unchanged from them are read only during write.
					for (Jar jar : opened) {
						jar.close();
					}
				}
				// bnd bundles are keyed by symbolic name alone; plain jars below use "name@file".
				bundles.put(bsn, bsn + "_" + version + ".jar");
			}
		}

		for (File jar : remaining) {
			Manifest manifest;
			try (JarFile jarFile = new JarFile(jar)) {
				manifest = jarFile.getManifest();
			}
			// A jar without a manifest, or without a symbolic name in it, is treated as a plain
			// jar.
			Attributes main = manifest == null ? null : manifest.getMainAttributes();
			String bsn = main == null ? null : main.getValue("Bundle-SymbolicName");
			if (bsn != null) {
				// Directives are cut off: "org.foo;singleton:=true" gives "org.foo".
				bsn = bsn.split(";")[0].trim();
				String version = main.getValue("Bundle-Version");
				String name = bsn + "_" + (version == null ? "0.0.0" : version.trim()) + ".jar";
				Files.copy(jar.toPath(), new File(plugins, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The "@file" suffix keeps two versions of one bundle as separate entries.
				bundles.put(bsn + "@" + name, name);
				continue;
			}
			Matcher matcher = FILE_VERSION.matcher(jar.getName());
			if (!matcher.matches()) {
				System.out.println("Left out (no version in its name): " + jar.getName());
				continue;
			}
			String wrappedBsn = matcher.group(1);
			// The Maven-style version from the file name is turned into an OSGi one by
			// osgiVersion.
			String version = osgiVersion(matcher.group(2));
			try (Analyzer analyzer = new Analyzer()) {
				Jar content = analyzer.setJar(jar);
				for (String resource : new ArrayList<>(content.getResources().keySet())) {
					// Signature files are removed because they would no longer match the rewritten
					// manifest.
					if (resource.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
						content.remove(resource);
					}
				}
				// wrap.bnd supplies the shared instructions; the symbolic name and version from
				// the file name are set after it, so they win.
				analyzer.setProperties(new File(bndDir, "wrap.bnd"));
				analyzer.setProperty("Bundle-SymbolicName", wrappedBsn);
				analyzer.setProperty("Bundle-Version", version);
				content.setManifest(analyzer.calcManifest());
				check(analyzer.getErrors(), jar);
				String name = wrappedBsn + "_" + version + ".jar";
				content.write(new File(plugins, name));
				bundles.put(wrappedBsn + "@" + name, name);
			}
		}

		// the launcher's native part, unpacked as the launcher looks for it
		String fragmentName;
		try (JarFile fragment = new JarFile(launcherFragment)) {
			Attributes main = fragment.getManifest().getMainAttributes();
			// The folder is named symbolic name, '_', version, with no .jar suffix.
			fragmentName = main.getValue("Bundle-SymbolicName").split(";")[0].trim() + "_" + main.getValue("Bundle-Version").trim();
		}
		// The fragment is unpacked but not added to bundles, so it is not listed in osgi.bundles.
		unzip(launcherFragment, new File(plugins, fragmentName));

		for (Map.Entry<String, String> entry : bundles.entrySet()) {
			// The part of the key before '@' is the symbolic name.
			if (UNPACKED.contains(entry.getKey().split("@")[0])) {
				File jar = new File(plugins, entry.getValue());
				String folder = entry.getValue().replaceAll("\\.jar$", "");
				unzip(jar, new File(plugins, folder));
				Files.delete(jar.toPath());
				// The entry now names a folder with a trailing slash, so config.ini points at the
				// folder.
				entry.setValue(folder + "/");
			}
		}

		StringBuilder osgiBundles = new StringBuilder();
		String framework = null;
		for (Map.Entry<String, String> entry : bundles.entrySet()) {
			String bsn = entry.getKey().split("@")[0];
			String file = entry.getValue();
			// The framework is not listed in osgi.bundles; it is only remembered to check that it
			// is present. The launcher is skipped as well.
			if (bsn.equals("org.eclipse.osgi")) {
				framework = file;
				continue;
			}
			if (bsn.equals("org.eclipse.equinox.launcher")) {
				continue;
			}
			if (osgiBundles.length() > 0) {
				// Each further bundle goes on a continued line: a backslash, a newline and an
				// indent.
				osgiBundles.append(",\\\n  ");
			}
			osgiBundles.append("reference:file:").append(file);
			if (STARTED.containsKey(bsn)) {
				String level = STARTED.get(bsn);
				osgiBundles.append('@').append(level.isEmpty() ? "" : level + ":").append("start");
			}
		}
		if (framework == null) {
			throw new IllegalStateException("org.eclipse.osgi is missing");
		}
		File configuration = new File(out, "configuration");
		configuration.mkdirs();
		// Bundles without an explicit level start at level 4.
		String config = "# Made by product/Assemble.java from the jars Maven resolved\n"
				+ "osgi.bundles.defaultStartLevel=4\n"
				// the mobile build dashboard of the model framework serves over the JDK's HTTP server
				+ "org.osgi.framework.system.packages.extra=com.sun.net.httpserver\n"
				+ "osgi.splashPath=platform:/base/plugins/com.cyderex.ide.branding\n"
				+ "eclipse.product=com.cyderex.ide.branding.product\n"
				+ "osgi.bundles=" + osgiBundles + "\n";
		Files.write(new File(configuration, "config.ini").toPath(), config.getBytes("UTF-8"));
		System.out.println("Assembled " + bundles.size() + " bundles into " + plugins);
	}

	/** "1.2.3-Final" gives "1.2.3.Final", "19.0" gives "19.0.0". */
	static String osgiVersion(String version) {
		// Up to three numeric parts, then an optional '.' or '-', then the rest as qualifier:
		// "1.2.3-Final" gives 1, 2, 3 and "Final"; "19.0" gives 19, 0, no third part and an empty
		// rest.
		Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?[.-]?(.*)").matcher(version);
		if (!matcher.matches()) {
			// A version that does not start with a digit becomes 0.0.0.
			return "0.0.0";
		}
		// Characters not allowed in an OSGi qualifier become '_': "1.0-rc+1" gives qualifier
		// "rc_1".
		String qualifier = matcher.group(4).replaceAll("[^A-Za-z0-9_-]", "_");
		return matcher.group(1) + "." + (matcher.group(2) == null ? "0" : matcher.group(2)) + "."
				+ (matcher.group(3) == null ? "0" : matcher.group(3)) + (qualifier.isEmpty() ? "" : "." + qualifier);
	}

	private static void check(List<String> errors, File source) {
		if (!errors.isEmpty()) {
			throw new IllegalStateException("bnd failed for " + source + ": " + errors);
		}
	}

	private static void unzip(File zip, File target) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Each entry is written at its path under target; folder entries are only created.
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created first, because the archive may list a file before its
				// folder or not list the folder at all.
				file.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Native libraries ending in .so get the executable flag.
				if (entry.getName().endsWith(".so")) {
					file.setExecutable(true);
				}
			}
		}
	}

	/**
	 * Deletes children before their folder, because Files.delete fails on a folder that is not
	 * empty.
	 */
	private static void deleteTree(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		Files.delete(file.toPath());
	}
}
