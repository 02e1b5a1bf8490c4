/*
 * Turns parsed template nodes into Groovy script source, one statement per node, compiles it with
 * TemplateScript as the script base class, and keeps the class together with a map from each
 * script line back to its template position. evaluate runs the class with the caller's map as the
 * binding, puts a PrintWriter under "out" and a TagExpander under "__tags" for the run, and
 * restores both keys afterwards. Custom tags compile to start and end calls on that expander,
 * which evaluates the provider's tag templates, fetched through the registry, into the same
 * writer. Compile and run failures become problems whose spans are mapped back through the line
 * map.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.Script;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A compiled template. It is turned into a Groovy script that prints its text and expressions to
 * the variable "out"; evaluating it runs the script with the given variables, and the variables
 * the script sets are left in the given map.
 */
public class GroovyTemplate {

	private final File file;
	private final Class<? extends Script> scriptClass;
	private final List<GroovyProblem> problems;
	private final IGroovyTagProvider tagProvider;
	private final GroovyRegistry registry;
	private final ClassLoader classLoader;
	/**
	 * Entry k holds the template position of script line k + 1, as recorded by ScriptBuilder.
	 */
	private final List<Position> lineMap;

	GroovyTemplate(File file, Class<? extends Script> scriptClass, List<GroovyProblem> problems,
			IGroovyTagProvider tagProvider, GroovyRegistry registry, ClassLoader classLoader, List<Position> lineMap) {
		this.lineMap = ImmutableList.copyOf(lineMap);
		this.file = file;
		this.scriptClass = scriptClass;
		this.problems = ImmutableList.copyOf(problems);
		this.tagProvider = tagProvider;
		this.registry = registry;
		this.classLoader = classLoader;
	}

	/**
	 * Compiles template source.
	 * 
	 * @throws TransformException holding the problems, when the template cannot be compiled
	 */
	static GroovyTemplate compile(String source, File file, IGroovyTagProvider tagProvider, GroovyRegistry registry,
			ClassLoader classLoader) throws TransformException {
		// The template's own folder is the base for its include lines; a template with no file
		// gets no base folder.
		List<GroovyTemplateNode> nodes = new GroovyTemplateParser(registry).parse(source, tagProvider,
				file == null ? null : file.getParentFile());
		ScriptBuilder builder = new ScriptBuilder();
		builder.append(nodes);
		CompilerConfiguration configuration = new CompilerConfiguration();
		configuration.setScriptBaseClass(TemplateScript.class.getName());
		// Each compile gets its own loader carrying the script base class; with a null class
		// loader, the loader of this class is the parent.
		GroovyClassLoader loader = new GroovyClassLoader(classLoader == null ? GroovyTemplate.class.getClassLoader()
				: classLoader, configuration);
		// The class name hashes the file path, or the source text when there is no file.
		String name = "Template" + Math.abs((file == null ? source : file.getPath()).hashCode());
		try {
			// The false argument tells GroovyClassLoader not to cache the class by its source.
			@SuppressWarnings("unchecked")
			Class<? extends Script> cls = loader.parseClass(new GroovyCodeSource(builder.code.toString(), name,
					"/groovy/template"), false);
			return new GroovyTemplate(file, cls, ImmutableList.<GroovyProblem> of(), tagProvider, registry, classLoader,
					builder.lines);
		} catch (CompilationFailedException e) {
			// Compiler messages carry script line numbers, so builder.lines is passed to turn them
			// into template positions.
			List<GroovyProblem> problems = GroovyCompiler.problemsOf(e, builder.lines);
			throw new TransformException("Template " + (file == null ? "" : file + " ") + "cannot be compiled", e,
					problems);
		}
	}

	/** Builds the script of a template, remembering the template position of each script line. */
	static final class ScriptBuilder {
		final StringBuilder code = new StringBuilder();
		final List<Position> lines = Lists.newArrayList();

		private void line(String text, Position position) {
			String[] parts = text.split("\n", -1);
			for (int i = 0; i < parts.length; i++) {
				code.append(parts[i]).append('\n');
				lines.add(i == 0 ? position : new Position(-1, position.getLine() + i, 0));
			}
		}

		/**
		 * Each node becomes statements in template order. Text is printed through out as an
		 * escaped single-quoted string, so it fills one line. Script code is copied with a
		 * semicolon, and expressions are wrapped in printExpression. A tag emits a start call,
		 * then its children recursively, then an end call with the same arguments, and both calls
		 * are recorded at the tag's position.
		 */
		void append(List<GroovyTemplateNode> nodes) {
			for (GroovyTemplateNode node : nodes) {
				switch (node.getKind()) {
				case TEXT:
					line("out.print('" + escape(node.getText()) + "');", node.getPosition());
					break;
				case SCRIPT:
					line(node.getText() + ";", node.getPosition());
					break;
				case EXPRESSION:
					line("printExpression(" + node.getText() + ");", node.getPosition());
					break;
				case TAG:
					String call = "'" + escape(node.getPrefix()) + "', '" + escape(node.getName()) + "', "
							+ attributes(node.getAttributes());
					line("__tags.start(" + call + ", this.binding);", node.getPosition());
					append(node.getChildren());
					line("__tags.end(" + call + ", this.binding);", node.getPosition());
					break;
				default:
					throw new AssertionError(node.getKind());
				}
			}
		}

		/**
		 * Builds a Groovy map literal; an empty map must be written "[:]" because "[]" would be a
		 * list. Example: a="x", b="${y}" becomes ['a': "x", 'b': "${y}"], so b is interpolated
		 * when the tag call runs.
		 */
		private static String attributes(Map<String, String> attributes) {
			if (attributes.isEmpty()) {
				return "[:]";
			}
			StringBuilder s = new StringBuilder("[");
			for (Map.Entry<String, String> a : attributes.entrySet()) {
				if (s.length() > 1) {
					s.append(", ");
				}
				// Double quotes let ${...} in attribute values be evaluated.
				s.append('\'').append(escape(a.getKey())).append("': \"")
						.append(a.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
			}
			return s.append(']').toString();
		}

		/**
		 * Makes text fit a single-quoted Groovy string on one line. Backslash and quote are
		 * escaped, and newline, carriage return and tab become escape sequences. Dollar signs are
		 * left alone because single-quoted strings do not interpolate.
		 */
		static String escape(String text) {
			StringBuilder s = new StringBuilder();
			for (char c : text.toCharArray()) {
				switch (c) {
				case '\\':
					s.append("\\\\");
					break;
				case '\'':
					s.append("\\'");
					break;
				case '\n':
					s.append("\\n");
					break;
				case '\r':
					s.append("\\r");
					break;
				case '\t':
					s.append("\\t");
					break;
				default:
					s.append(c);
				}
			}
			return s.toString();
		}
	}

	public File getFile() {
		return file;
	}

	/** The warnings of the compilation. */
	public List<GroovyProblem> getProblems() {
		return problems;
	}

	/**
	 * Runs the template with the variables of the map, writing its output to the writer (or
	 * discarding it when the writer is null).
	 * 
	 * @throws TransformException when the template fails
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void evaluate(Map<?, ?> variables, Writer writer) throws TransformException {
		// The caller's map itself becomes the binding, which is how variables the script sets stay
		// in it; a null map gets a fresh one.
		Map<String, Object> map = variables == null ? Maps.<String, Object> newHashMap() : (Map) variables;
		// Whether the caller had "out" and "__tags", and what they held, is saved so the finally
		// block can put the map back as it was.
		boolean hadOut = map.containsKey("out");
		boolean hadTags = map.containsKey("__tags");
		Object oldOut = map.get("out");
		Object oldTags = map.get("__tags");
		// Output goes to a throwaway StringWriter when no writer is given.
		PrintWriter out = new PrintWriter(writer == null ? new java.io.StringWriter() : writer);
		map.put("out", out);
		// The expander writes to the same PrintWriter, so tag output lands in order with the
		// template's own output.
		map.put("__tags", new TagExpander(tagProvider, registry, classLoader, out));
		try {
			Script script = InvokerHelper.createScript(scriptClass, new Binding(map));
			script.run();
			// PrintWriter does not throw on write failures; checkError flushes and reports whether
			// one happened.
			if (out.checkError()) {
				String message = "Error writing template output" + (file == null ? "" : " " + file);
				throw new TransformException(message, (Throwable) null, ImmutableList.of(new GroovyProblem(
						GroovyProblem.Severity.ERROR, message, null)));
			}
		} catch (RuntimeException e) {
			// The problem's span is found from the stack trace of the failure.
			throw new TransformException("Error evaluating template" + (file == null ? "" : " " + file) + ": " + e,
					e, ImmutableList.of(new GroovyProblem(GroovyProblem.Severity.ERROR, String.valueOf(e.getMessage()),
							failureSpan(e))));
		} finally {
			restore(map, "out", hadOut, oldOut);
			restore(map, "__tags", hadTags, oldTags);
		}
	}

	/**
	 * A key that was absent before is removed rather than set to null, so containsKey answers as
	 * it did before the run.
	 */
	private static void restore(Map<String, Object> map, String key, boolean had, Object old) {
		if (had) {
			map.put(key, old);
		} else {
			map.remove(key);
		}
	}

	/** Expands custom tags at run time by evaluating the tag provider's start and end templates. */
	public static final class TagExpander {
		private final IGroovyTagProvider provider;
		private final GroovyRegistry registry;
		private final ClassLoader classLoader;
		private final PrintWriter out;

		TagExpander(IGroovyTagProvider provider, GroovyRegistry registry, ClassLoader classLoader, PrintWriter out) {
			this.provider = provider;
			this.registry = registry;
			this.classLoader = classLoader;
			this.out = out;
		}

		/**
		 * start and end look up the provider's start or end template for the prefix; a prefix
		 * without one adds nothing.
		 */
		public void start(String prefix, String name, Map<String, Object> attributes, Binding binding)
				throws TransformException {
			expand(provider.getStartTagFile(prefix), prefix, name, attributes, binding);
		}

		public void end(String prefix, String name, Map<String, Object> attributes, Binding binding)
				throws TransformException {
			expand(provider.getEndTagFile(prefix), prefix, name, attributes, binding);
		}

		@SuppressWarnings("unchecked")
		private void expand(File tagFile, String prefix, String name, Map<String, Object> attributes, Binding binding)
				throws TransformException {
			if (tagFile == null) {
				return;
			}
			// The tag template sees a copy of the calling script's variables, so its assignments
			// do not reach the caller's binding. initExpandVars runs first, so the four tag
			// variables written after it take precedence over any of the same name. "out" is
			// dropped because evaluate binds its own PrintWriter, which wraps the shared out.
			Map<String, Object> vars = Maps.newHashMap(binding.getVariables());
			provider.initExpandVars(vars);
			vars.put("tagPrefix", prefix);
			vars.put("tagName", name);
			vars.put("tagAttributes", attributes);
			vars.put("tagConfig", provider.getConfig(prefix));
			vars.remove("out");
			// The registry compiles the tag template once per file, provider and loader, and
			// compiles it again when the file changes.
			registry.getGroovyTemplate(tagFile, provider, classLoader).evaluate(vars, out);
		}
	}

	/** Where in the template the failure happened: the deepest frame of this template's script. */
	private Span failureSpan(Throwable failure) {
		// Walks the failure and its causes. Within each stack trace, frames run from the innermost
		// outward, so the first frame of the script class, or of a class nested in it (named with
		// "$"), gives the line that was running.
		for (Throwable t = failure; t != null; t = t.getCause()) {
			for (StackTraceElement frame : t.getStackTrace()) {
				if (frame.getClassName().equals(scriptClass.getName()) || frame.getClassName().startsWith(scriptClass.getName() + "$")) {
					return spanOf(lineMap, frame.getLineNumber(), 0);
				}
			}
		}
		return null;
	}

	/** The position in the template of a line of the generated script, or null. */
	static Span spanOf(List<Position> lines, int line, int column) {
		if (line < 1 || line > lines.size()) {
			return null;
		}
		Position p = lines.get(line - 1);
		return new Span(new Position(-1, p.getLine(), p.getColumn()), 1);
	}
}
