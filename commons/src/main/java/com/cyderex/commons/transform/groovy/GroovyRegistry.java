package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Compiles templates and scripts once and keeps them: a template file is compiled again when it
 * changes on disk or is flushed, a script text when it was not compiled before.
 */
public class GroovyRegistry {

	private static final class Entry {
		final long lastModified;
		final GroovyTemplate template;

		Entry(long lastModified, GroovyTemplate template) {
			this.lastModified = lastModified;
			this.template = template;
		}
	}

	private final Map<List<Object>, Entry> templates = Maps.newHashMap();
	private final Map<List<Object>, GroovyScript> scripts = Maps.newHashMap();

	/**
	 * The compiled template of a file.
	 * 
	 * @throws TransformException when it cannot be read or compiled
	 */
	public synchronized GroovyTemplate getGroovyTemplate(File file, IGroovyTagProvider tagProvider,
			ClassLoader classLoader) throws TransformException {
		File canonical = file.getAbsoluteFile();
		List<Object> key = ImmutableList.<Object> of(canonical, tagProvider == null ? "" : tagProvider, classLoader == null ? ""
				: classLoader);
		Entry entry = templates.get(key);
		if (entry != null && entry.lastModified == canonical.lastModified()) {
			return entry.template;
		}
		String source;
		try {
			source = Files.toString(canonical, Charsets.UTF_8);
		} catch (IOException e) {
			throw new TransformException("Cannot read template " + canonical, e);
		}
		GroovyTemplate template = GroovyTemplate.compile(source, canonical, tagProvider, this, classLoader);
		templates.put(key, new Entry(canonical.lastModified(), template));
		return template;
	}

	/** Forgets the compiled template of a file, whatever tag provider it was compiled with. */
	public synchronized void flushGroovyTemplate(File file, ClassLoader classLoader) throws IOException {
		File canonical = file.getAbsoluteFile();
		templates.keySet().removeIf(key -> key.get(0).equals(canonical)
				&& (classLoader == null ? "" : classLoader).equals(key.get(2)));
	}

	/**
	 * The compiled class of a script text.
	 * 
	 * @throws TransformException when it cannot be compiled
	 */
	@SuppressWarnings("unchecked")
	public synchronized GroovyScript getGroovyScript(String scriptText, ClassLoader classLoader,
			IGroovyLibraryProvider libraryProvider) throws TransformException {
		List<Object> key = ImmutableList.<Object> of(scriptText, classLoader == null ? "" : classLoader);
		GroovyScript script = scripts.get(key);
		if (script == null) {
			GroovyClassLoader loader = classLoader instanceof GroovyClassLoader ? (GroovyClassLoader) classLoader
					: new GroovyClassLoader(classLoader == null ? GroovyRegistry.class.getClassLoader() : classLoader);
			try {
				Class<? extends Script> cls = loader.parseClass(new GroovyCodeSource(scriptText, "Script"
						+ Math.abs(scriptText.hashCode()), "/groovy/script"), false);
				script = new GroovyScript(cls);
			} catch (CompilationFailedException e) {
				throw new TransformException("Script cannot be compiled", e, GroovyCompiler.problemsOf(e, null));
			}
			scripts.put(key, script);
		}
		return script;
	}
}
