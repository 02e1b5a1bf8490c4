/*
 * Scans template text left to right in one pass, collecting literal characters in a buffer. The
 * buffer is flushed as a text node whenever a script block, expression, include or provided tag
 * begins. Open custom tags sit on a stack: nodes go into the innermost open tag's children or into
 * the root list, and a closing tag pops its opener and adds the finished tag node to the level
 * above. Include lines are parsed recursively from their files and spliced into the current level.
 * Errors are TransformExceptions carrying one ERROR problem at the source position given by an
 * OffsetMapper.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.OffsetMapper;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses template text into nodes. Templates hold literal text, script blocks
 * ({@code <% code %>}), expressions ({@code <%= expr %>} and {@code ${expr}}; {@code \$} is a
 * literal dollar), include lines ({@code #?include path}) and, when a tag provider is given, the custom tags of its namespaces
 * ({@code <prefix:Name a="v">body</prefix:Name>} or {@code <prefix:Name a="v"/>}).
 */
public class GroovyTemplateParser {

	/**
	 * Group 1 is the namespace prefix and group 2 is the tag name.
	 */
	private static final Pattern TAG_START = Pattern.compile("<([A-Za-z_][\\w-]*):([A-Za-z_][\\w.-]*)");
	/**
	 * Leading whitespace is consumed too, so repeated lookingAt calls walk the attribute list. The
	 * value is in group 3 for double quotes and in group 4 for single quotes, and it cannot
	 * contain its own quote.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
	/**
	 * Takes four comma-separated delimiters; the reluctant groups stop at whitespace or a comma,
	 * and the line break is consumed along with the directive.
	 */
	public static final Pattern DELIMITERS = Pattern
			.compile("#\\?delimiters[ \\t]+(\\S+?)\\s*,\\s*(\\S+?)\\s*,\\s*(\\S+?)\\s*,\\s*(\\S+?)[ \\t]*(\\r?\\n|$)");
	/**
	 * The path is one run of non-whitespace; the trailing newline is consumed so the line leaves
	 * no text.
	 */
	private static final Pattern INCLUDE = Pattern.compile("#\\?include[ \\t]+(\\S+)[ \\t]*(\\r?\\n|$)");
	private static final Pattern TAG_END = Pattern.compile("</([A-Za-z_][\\w-]*):([A-Za-z_][\\w.-]*)\\s*>");

	private final GroovyRegistry registry;

	public GroovyTemplateParser(GroovyRegistry registry) {
		this.registry = registry;
	}

	public GroovyRegistry getRegistry() {
		return registry;
	}

	/**
	 * Reads the whole reader and parses with no base folder, so include paths are used as given
	 * and, when relative, resolve against the working directory.
	 */
	public GroovyTemplateNode[] parseNodes(Reader reader, ClassLoader classLoader, IGroovyTagProvider tagProvider,
			IGroovyLibraryProvider libraryProvider, GroovyCompilationInfo info) throws IOException, TransformException {
		String source = CharStreams.toString(reader);
		List<GroovyTemplateNode> nodes = parse(source, tagProvider, null);
		return nodes.toArray(new GroovyTemplateNode[nodes.size()]);
	}

	/**
	 * A tag whose start has been read but not yet its end; children collects its body.
	 */
	private static final class OpenTag {
		final String prefix;
		final String name;
		final Map<String, String> attributes;
		final Map<String, Position> valuePositions;
		final Position position;
		final List<GroovyTemplateNode> children = Lists.newArrayList();

		OpenTag(String prefix, String name, Map<String, String> attributes, Map<String, Position> valuePositions,
				Position position) {
			this.prefix = prefix;
			this.name = name;
			this.attributes = attributes;
			this.valuePositions = valuePositions;
			this.position = position;
		}
	}

	/**
	 * @throws TransformException with the problem's place when a block, expression or tag is not
	 *             closed
	 */
	public List<GroovyTemplateNode> parse(String source, IGroovyTagProvider tagProvider) throws TransformException {
		return parse(source, tagProvider, null);
	}

	/**
	 * Parses a template whose "#?include path" lines name files relative to the folder given (none
	 * when it is null). A first line "#?delimiters S, E, SE, EE" sets the script and expression
	 * delimiters in place of {@code <% %>} and {@code <%= %>}.
	 */
	public List<GroovyTemplateNode> parse(String source, IGroovyTagProvider tagProvider, File baseDir)
			throws TransformException {
		// Maps character offsets to positions for nodes and errors.
		OffsetMapper mapper = new OffsetMapper(source);
		String startScript = "<%";
		String endScript = "%>";
		String startExpression = "<%=";
		String endExpression = "%>";
		int i = 0;
		Matcher delimiters = DELIMITERS.matcher(source);
		// The directive is honoured only at the very start of the source, and scanning resumes
		// after it. Example: "#?delimiters [%, %], [%=, %]\n" makes "[%= x %]" an expression.
		if (delimiters.lookingAt()) {
			startScript = delimiters.group(1);
			endScript = delimiters.group(2);
			startExpression = delimiters.group(3);
			endExpression = delimiters.group(4);
			i = delimiters.end();
		}
		List<GroovyTemplateNode> root = Lists.newArrayList();
		Deque<OpenTag> open = Lists.newLinkedList();
		StringBuilder text = new StringBuilder();
		// The offset of the first buffered text character, which becomes the position of the next
		// text node.
		int textStart = i;
		while (i < source.length()) {
			List<GroovyTemplateNode> current = open.isEmpty() ? root : open.peek().children;
			char c = source.charAt(i);
			// "\$" puts a lone dollar into the text, so "\${x}" yields the literal text "${x}"
			// rather than an expression.
			if (c == '\\' && source.startsWith("$", i + 1)) {
				text.append('$');
				i += 2;
				continue;
			}
			// Include lines count only at the start of the source or right after a newline; a line
			// that starts this way but does not match the pattern is kept as text.
			if ((i == 0 || source.charAt(i - 1) == '\n') && source.startsWith("#?include", i)) {
				Matcher include = INCLUDE.matcher(source).region(i, source.length());
				if (include.lookingAt()) {
					flush(text, textStart, mapper, current);
					File file = baseDir == null ? new File(include.group(1)) : new File(baseDir, include.group(1));
					String included;
					try {
						included = Files.toString(file, Charsets.UTF_8);
					} catch (IOException e) {
						throw error("Cannot include " + file, mapper, i);
					}
					// The included file's nodes, with positions in that file, join the current
					// level, inside any open tag; its own includes resolve against its folder.
					current.addAll(parse(included, tagProvider, file.getParentFile()));
					i = include.end();
					textStart = i;
					continue;
				}
			}
			// The expression start is tested before the script start because, with the defaults,
			// "<%" is also a prefix of "<%=".
			if (source.startsWith(startExpression, i) || source.startsWith(startScript, i)) {
				flush(text, textStart, mapper, current);
				boolean expression = source.startsWith(startExpression, i);
				int codeStart = i + (expression ? startExpression : startScript).length();
				// The first end delimiter after the code closes it, so the code cannot contain
				// that delimiter itself.
				int end = source.indexOf(expression ? endExpression : endScript, codeStart);
				if (end < 0) {
					throw error(expression ? "Unclosed expression" : "Unclosed script block", mapper, i);
				}
				String code = source.substring(codeStart, end);
				current.add(expression ? GroovyTemplateNode.expression(code, mapper.getPosition(codeStart))
						: GroovyTemplateNode.script(code, mapper.getPosition(codeStart)));
				i = end + (expression ? endExpression : endScript).length();
				textStart = i;
				continue;
			}
			// The closing brace is searched for before flushing, so an unclosed ${ fails at its
			// own offset.
			if (source.startsWith("${", i)) {
				int end = closingBrace(source, i + 2);
				if (end < 0) {
					throw error("Unclosed expression", mapper, i);
				}
				flush(text, textStart, mapper, current);
				current.add(GroovyTemplateNode.expression(source.substring(i + 2, end), mapper.getPosition(i + 2)));
				i = end + 1;
				textStart = i;
				continue;
			}
			// Tags count only when a provider is given and it claims the prefix; other tags such
			// as <a:b> stay as text.
			if (c == '<' && tagProvider != null) {
				Matcher start = TAG_START.matcher(source).region(i, source.length());
				if (start.lookingAt() && tagProvider.isProvidedTagNamespace(start.group(1))) {
					flush(text, textStart, mapper, current);
					Map<String, String> attributes = Maps.newLinkedHashMap();
					Map<String, Position> valuePositions = Maps.newHashMap();
					int j = start.end();
					Matcher attribute = ATTRIBUTE.matcher(source);
					while (attribute.region(j, source.length()).lookingAt()) {
						attributes.put(attribute.group(1), attribute.group(3) != null ? attribute.group(3) : attribute.group(4));
						// start(2) is the opening quote, so +1 is the first character of the
						// value.
						valuePositions.put(attribute.group(1), mapper.getPosition(attribute.start(2) + 1));
						j = attribute.end();
					}
					// Whitespace between the attributes and the end of the start tag is skipped;
					// anything else that is neither "/>" nor ">" makes a malformed tag.
					while (j < source.length() && Character.isWhitespace(source.charAt(j))) {
						j++;
					}
					// A self-closing tag becomes a finished node with no children and no end
					// position.
					if (source.startsWith("/>", j)) {
						current.add(GroovyTemplateNode.tag(start.group(1), start.group(2), attributes, valuePositions,
								ImmutableList.<GroovyTemplateNode> of(), mapper.getPosition(i), null));
						i = j + 2;
					} else if (source.startsWith(">", j)) {
						open.push(new OpenTag(start.group(1), start.group(2), attributes, valuePositions, mapper.getPosition(i)));
						i = j + 1;
					} else {
						throw error("Malformed tag <" + start.group(1) + ":" + start.group(2) + ">", mapper, i);
					}
					textStart = i;
					continue;
				}
				Matcher end = TAG_END.matcher(source).region(i, source.length());
				if (end.lookingAt() && tagProvider.isProvidedTagNamespace(end.group(1))) {
					// Text before the closing tag still belongs to the tag's body, since current
					// is that tag's children list.
					flush(text, textStart, mapper, current);
					OpenTag tag = open.peek();
					// Tags must close in nesting order; a closing tag for anything but the
					// innermost open tag fails.
					if (tag == null || !tag.prefix.equals(end.group(1)) || !tag.name.equals(end.group(2))) {
						throw error("Unexpected closing tag </" + end.group(1) + ":" + end.group(2) + ">", mapper, i);
					}
					open.pop();
					(open.isEmpty() ? root : open.peek().children).add(GroovyTemplateNode.tag(tag.prefix, tag.name,
							tag.attributes, tag.valuePositions, tag.children, tag.position, mapper.getPosition(i)));
					i = end.end();
					textStart = i;
					continue;
				}
			}
			// textStart moves to the first character buffered after a flush.
			if (text.length() == 0) {
				textStart = i;
			}
			text.append(c);
			i++;
		}
		// Only the innermost unclosed tag is reported.
		if (!open.isEmpty()) {
			OpenTag tag = open.peek();
			throw new TransformException("Unclosed tag", ImmutableList.of(new GroovyProblem(GroovyProblem.Severity.ERROR,
					"Tag <" + tag.prefix + ":" + tag.name + "> is not closed", new Span(tag.position, 1))));
		}
		// The remaining text goes to the root, since no tag is open at this point.
		flush(text, textStart, mapper, root);
		return root;
	}

	private static void flush(StringBuilder text, int textStart, OffsetMapper mapper, List<GroovyTemplateNode> nodes) {
		if (text.length() > 0) {
			nodes.add(GroovyTemplateNode.text(text.toString(), mapper.getPosition(textStart)));
			text.setLength(0);
		}
	}

	/** The index of the brace closing an expression that starts at from, or -1. */
	private static int closingBrace(String source, int from) {
		// Scans from just after "${" for the matching brace. Nested braces raise and lower depth,
		// braces inside single- or double-quoted strings are skipped, and a backslash inside a
		// string skips the next character. Example: for ${m["}"] + f({a})}, the quoted brace and
		// the braces of {a} are passed over, and the final brace is returned.
		int depth = 0;
		char quote = 0;
		for (int k = from; k < source.length(); k++) {
			char c = source.charAt(k);
			if (quote != 0) {
				if (c == '\\') {
					k++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				if (depth == 0) {
					return k;
				}
				depth--;
			}
		}
		return -1;
	}

	/**
	 * The problem's span starts at the position of the given offset.
	 */
	private static TransformException error(String message, OffsetMapper mapper, int offset) {
		return new TransformException(message, ImmutableList.of(new GroovyProblem(GroovyProblem.Severity.ERROR, message,
				new Span(mapper.getPosition(offset), 2))));
	}
}
