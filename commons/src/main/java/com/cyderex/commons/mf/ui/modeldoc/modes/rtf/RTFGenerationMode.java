/*
 * Turns a dom4j model document into one RTF file named index.rtf in the target folder. write opens
 * an RTF header with one Helvetica font and walks the tree recursively from the root. A Sheet
 * element yields a large bold heading, and a Section with a title yields a smaller one. Text and
 * CDATA children are gathered into a buffer that becomes a paragraph whenever a child element
 * starts and again when the element ends. All text passes through escape, so non-ASCII characters
 * fit the ASCII output.
 */
package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Writes the documentation as one RTF file: a heading per sheet and per section, a paragraph per
 * block of text, in document order.
 */
public class RTFGenerationMode implements IGenerationMode {

	private final IGenerationModeKind modeKind;
	private final File targetDir;

	public RTFGenerationMode(IGenerationModeKind modeKind, File targetDir) {
		this.modeKind = modeKind;
		this.targetDir = targetDir;
	}

	public IGenerationModeKind getGenerationModeKind() {
		return modeKind;
	}

	public File getTargetDir() {
		return targetDir;
	}

	public File write(Document modelDoc) throws IOException {
		// The result of mkdirs is ignored, so a folder that cannot be made shows up as an
		// IOException when the file is opened.
		targetDir.mkdirs();
		File file = new File(targetDir, "index.rtf");
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.US_ASCII)) {
			// \fs20 is in half points, so body text is 10 pt.
			out.write("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\\f0\\fs20\n");
			Element root = modelDoc.getRootElement();
			if (root != null) {
				writeElement(root, out);
			}
			// Closes the group opened by the header; without it the file is not well-formed RTF.
			out.write("}\n");
		}
		return file;
	}

	private void writeElement(Element element, Writer out) throws IOException {
		String name = element.getName();
		if ("Sheet".equals(name)) {
			// The title falls back to the id, then to an empty string.
			heading(element.attributeValue("title", element.attributeValue("id", "")), 32, out);
		} else if ("Section".equals(name) && element.attributeValue("title") != null) {
			heading(element.attributeValue("title"), 26, out);
		}
		// Text is flushed before each child element so paragraphs keep document order: "a<b/>c"
		// writes paragraph "a", then b's output, then paragraph "c".
		StringBuilder text = new StringBuilder();
		for (Iterator<?> it = element.nodeIterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (node instanceof Element) {
				flush(text, out);
				writeElement((Element) node, out);
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getText());
			}
		}
		flush(text, out);
	}

	private static void heading(String title, int size, Writer out) throws IOException {
		// Sizes are half points (32 is 16 pt, 26 is 13 pt); \b0\fs20 resets to plain 10 pt so the
		// following text is not bold.
		out.write("\\pard\\sb240\\sa120\\b\\fs" + size + " " + escape(title) + "\\b0\\fs20\\par\n");
	}

	private static void flush(StringBuilder text, Writer out) throws IOException {
		// Trimming means whitespace between elements writes no empty paragraph.
		String s = text.toString().trim();
		if (s.length() > 0) {
			out.write("\\pard " + escape(s) + "\\par\n");
		}
		// Clearing the buffer keeps the same text from being written twice.
		text.setLength(0);
	}

	/** RTF escapes: braces and backslashes, and non-ASCII characters as unicode escapes. */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}') {
				sb.append('\\').append(c);
			} else if (c > 127) {
				sb.append("\\u").append((int) (short) c).append('?');
			} else if (c == '\n') {
				sb.append("\\line ");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
