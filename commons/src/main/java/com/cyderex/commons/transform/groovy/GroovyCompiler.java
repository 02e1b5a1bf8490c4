/*
 * Compiles Groovy scripts and templates only to collect their problems, as GroovyProblem lists
 * with source spans. For a script, each "import NAME" line whose name the library provider can
 * supply is compiled first, into the same GroovyClassLoader the script then uses. That library is
 * recorded in the info when one is given, and its failures are reported at the name in the import
 * line. Templates go to GroovyTemplate.compile, and their problems are returned whether it
 * succeeds or throws. problemsOf turns compiler messages into problems, mapping lines through a
 * template line map when one is given.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.OffsetMapper;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SimpleMessage;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Verifies Groovy scripts and templates: compiles them and reports their problems with the place
 * in the source. A script imports a library with "import NAME" when the library provider has a
 * source of that name; the library is compiled with it and recorded in the compilation info.
 */
public class GroovyCompiler {

	/**
	 * Multiline mode anchors each import to a whole line, and the group takes word characters and
	 * dots: "import util.text;" gives "util.text". Forms such as "import a.*" or imports with "as"
	 * don't match.
	 */
	private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*import\\s+([\\w.]+)\\s*;?\\s*$");

	/**
	 * The loader scripts are compiled with: Groovy's and the JDK's classes from this bundle's
	 * loader, the other classes scripts may use from the given loader (if any).
	 */
	private static ClassLoader scriptLoader(final ClassLoader scriptClassLoader) {
		ClassLoader own = GroovyCompiler.class.getClassLoader();
		if (scriptClassLoader == null) {
			return own;
		}
		// The child loader asks the bundle loader first and falls back to findClass, so a class
		// visible to both resolves to the bundle's version.
		return new ClassLoader(own) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				return scriptClassLoader.loadClass(name);
			}
		};
	}

	public List<GroovyProblem> verifyScript(String script, IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, ClassLoader scriptClassLoader, GroovyCompilationInfo info)
			throws IOException {
		// A new loader for each call keeps classes from earlier verifications out of this one.
		GroovyClassLoader loader = new GroovyClassLoader(scriptLoader(scriptClassLoader));
		List<GroovyProblem> problems = Lists.newArrayList();
		if (libraryProvider != null) {
			Matcher m = IMPORT.matcher(script);
			while (m.find()) {
				String library = m.group(1);
				InputStream in = libraryProvider.getLibrarySource(library);
				// Names the provider can't supply are left as ordinary imports for the Groovy
				// compiler.
				if (in == null) {
					continue;
				}
				if (info != null) {
					info.requiredLibraries.add(library);
				}
				try {
					String source = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
					// The library name becomes the class name of its source; false asks the loader
					// not to cache it.
					loader.parseClass(new GroovyCodeSource(source, library, "/groovy/library"), false);
				} catch (IOException | CompilationFailedException e) {
					problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, "Library " + library
							+ " cannot be compiled: " + e.getMessage(), new Span(new OffsetMapper(script).getPosition(m
							.start(1)), library.length())));
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// nothing to release
					}
				}
			}
		}
		try {
			// The class name comes from the script's hash, for example Script42. Its problems are
			// converted without a line map, so places refer to the script itself.
			loader.parseClass(new GroovyCodeSource(script, "Script" + Math.abs(script.hashCode()), "/groovy/script"), false);
		} catch (CompilationFailedException e) {
			problems.addAll(problemsOf(e, null));
		}
		return problems;
	}

	public List<GroovyProblem> verifyScript(Reader reader, IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter, ClassLoader scriptClassLoader, GroovyCompilationInfo info)
			throws IOException {
		return verifyScript(CharStreams.toString(reader), libraryProvider, parameterAdapter, scriptClassLoader, info);
	}

	public List<GroovyProblem> verifyTemplate(Reader reader, GroovyRegistry registry, ClassLoader classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, ClassLoader scriptClassLoader,
			GroovyCompilationInfo info) throws IOException {
		String source = CharStreams.toString(reader);
		try {
			// A successful compile reports its problems from the compiled template, and a failed
			// one from the exception.
			return GroovyTemplate.compile(source, null, tagProvider, registry, classLoader).getProblems();
		} catch (TransformException e) {
			return e.getProblems();
		}
	}

	public List<GroovyProblem> verifyTemplate(String source, GroovyRegistry registry, ClassLoader classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, ClassLoader scriptClassLoader,
			GroovyCompilationInfo info) throws IOException {
		return verifyTemplate(new StringReader(source), registry, classLoader, tagProvider, libraryProvider,
				scriptClassLoader, info);
	}

	/**
	 * The problems of a failed compilation. With a line map (template position of each generated
	 * line), places are given in the template; otherwise in the compiled source.
	 */
	static List<GroovyProblem> problemsOf(CompilationFailedException e, List<Position> lineMap) {
		List<GroovyProblem> problems = Lists.newArrayList();
		// Only a multiple-errors exception carries separate messages; message kinds other than
		// these three add nothing.
		if (e instanceof MultipleCompilationErrorsException) {
			for (Object o : ((MultipleCompilationErrorsException) e).getErrorCollector().getErrors()) {
				Message message = (Message) o;
				if (message instanceof SyntaxErrorMessage) {
					SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
					problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, cause.getOriginalMessage(), span(
							cause.getLine(), cause.getStartColumn(), lineMap)));
				} else if (message instanceof ExceptionMessage) {
					problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, String
							.valueOf(((ExceptionMessage) message).getCause().getMessage()), null));
				} else if (message instanceof SimpleMessage) {
					problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, ((SimpleMessage) message).getMessage(),
							null));
				}
			}
		}
		// Every failure yields at least one problem, falling back to the exception's own message.
		if (problems.isEmpty()) {
			problems.add(new GroovyProblem(GroovyProblem.Severity.ERROR, e.getMessage(), null));
		}
		return problems;
	}

	private static Span span(int line, int column, List<Position> lineMap) {
		// Groovy lines are 1-based, so a value of 0 or less means no known place and the problem
		// gets no span.
		if (line < 1) {
			return null;
		}
		if (lineMap == null) {
			return new Span(new Position(-1, line - 1, Math.max(0, column - 1)), 1);
		}
		return GroovyTemplate.spanOf(lineMap, line, column);
	}
}
