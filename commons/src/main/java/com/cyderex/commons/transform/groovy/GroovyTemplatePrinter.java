/*
 * Writes template nodes back out as source text. Text nodes are written verbatim, and scripts and
 * expressions go between the delimiters the format supplies. Tags become prefix:name elements
 * whose children are printed by recursing into the same loop, so the output nests the same way the
 * nodes do.
 */
package com.cyderex.commons.transform.groovy;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Prints parsed template nodes back as template text, with the delimiters of a format.
 */
public final class GroovyTemplatePrinter {

	private GroovyTemplatePrinter() {
	}

	public static void print(GroovyTemplateNode[] nodes, Writer writer, GroovyTemplateFormat format)
			throws IOException {
		print(java.util.Arrays.asList(nodes), writer, format);
	}

	private static void print(List<GroovyTemplateNode> nodes, Writer writer, GroovyTemplateFormat format)
			throws IOException {
		for (GroovyTemplateNode node : nodes) {
			switch (node.getKind()) {
			case TEXT:
				writer.write(node.getText());
				break;
			case SCRIPT:
				writer.write(format.getStartScript() + node.getText() + format.getEndScript());
				break;
			case EXPRESSION:
				writer.write(format.getStartExpression() + node.getText() + format.getEndExpression());
				break;
			case TAG:
				writer.write('<' + node.getPrefix() + ':' + node.getName());
				for (Map.Entry<String, String> attribute : node.getAttributes().entrySet()) {
					// Each attribute value is wrapped in double quotes, so any double quote inside
					// it is written as &quot; to keep the value closed; e.g. a="x" becomes
					// a="&quot;x&quot;".
					writer.write(' ' + attribute.getKey() + "=\"" + attribute.getValue().replace("\"", "&quot;") + '"');
				}
				// A tag with no children is written self-closing, e.g. <c:x a="1"/>.
				if (node.getChildren().isEmpty()) {
					writer.write("/>");
				} else {
					writer.write('>');
					print(node.getChildren(), writer, format);
					writer.write("</" + node.getPrefix() + ':' + node.getName() + '>');
				}
				break;
			default:
				// A node kind outside the four handled ones stops printing with an AssertionError
				// instead of being dropped.
				throw new AssertionError(node.getKind());
			}
		}
	}
}
