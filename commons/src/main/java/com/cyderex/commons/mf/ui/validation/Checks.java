/*
 * Discovers check classes by listing the class files directly in a package, taken from an OSGi
 * bundle or, without one, from the context class loader. Each public, concrete, top-level class of
 * the wanted check type is then created through its public no-argument constructor. Listing errors
 * are logged, and the classes found up to that point are still loaded. A class that fails to load
 * or construct is logged and skipped, so the result may be empty but is never null.
 */
package com.cyderex.commons.mf.ui.validation;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dom4j.Element;
import org.osgi.framework.Bundle;

/**
 * Finds the checks of a package.
 */
public final class Checks {

	private Checks() {
	}

	/**
	 * Instances of the concrete classes of package checksPackage (not its subpackages) that
	 * implement checkType and have a public no-argument constructor. The classes are looked up
	 * in bundle, or on the class path when there is no bundle.
	 */
	public static <C extends ICheck<? extends E>, E extends Element> Collection<C> createFrom(Bundle bundle,
			String checksPackage, Class<C> checkType, Class<E> elementType) {
		List<String> classNames = new ArrayList<String>();
		String path = checksPackage.replace('.', '/');
		try {
			if (bundle != null) {
				Enumeration<URL> entries = bundle.findEntries(path, "*.class", false);
				if (entries == null) {
					// Retries below bin/ when the package path itself yields no class files.
					entries = bundle.findEntries("bin/" + path, "*.class", false);
				}
				while (entries != null && entries.hasMoreElements()) {
					addClassName(classNames, checksPackage, entries.nextElement().getPath());
				}
			} else {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Enumeration<URL> roots = loader.getResources(path);
				while (roots.hasMoreElements()) {
					URL root = roots.nextElement();
					if ("file".equals(root.getProtocol())) {
						File[] files = new File(root.toURI()).listFiles();
						for (File f : files == null ? new File[0] : files) {
							addClassName(classNames, checksPackage, f.getName());
						}
					} else if ("jar".equals(root.getProtocol())) {
						// A jar root's path has the form file:/lib/c.jar!/com/x. Skipping the five
						// characters of file: and cutting at the ! leaves /lib/c.jar, which is
						// then URL-decoded.
						String jarPath = root.getPath().substring(5, root.getPath().indexOf('!'));
						try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, "UTF-8"))) {
							for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
								String name = e.nextElement().getName();
								// Keeps only entries directly in the package, not those in its
								// subpackages.
								if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
									addClassName(classNames, checksPackage, name);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logs.logError(e);
		}
		List<C> checks = new ArrayList<C>();
		for (String className : classNames) {
			try {
				Class<?> c = bundle != null ? bundle.loadClass(className)
						: Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				if (checkType.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())
						&& Modifier.isPublic(c.getModifiers()) && c.getEnclosingClass() == null) {
					// A class without a public no-argument constructor throws
					// NoSuchMethodException here and is dropped without logging.
					checks.add(checkType.cast(c.getConstructor().newInstance()));
				}
			} catch (NoSuchMethodException e) {
				// not a check that can be created
			} catch (Exception | LinkageError e) {
				Logs.logError(e);
			}
		}
		return checks;
	}

	private static void addClassName(List<String> classNames, String pkg, String entryPath) {
		String name = entryPath.substring(entryPath.lastIndexOf('/') + 1);
		// Leaves out nested classes, whose file names contain $, and anything that is not a class
		// file, such as subdirectories.
		if (name.endsWith(".class") && name.indexOf('$') < 0) {
			classNames.add(pkg + "." + name.substring(0, name.length() - ".class".length()));
		}
	}
}
