/*
 * Reads the documentation XML built from containers and writes it as HTML files into the target
 * folder. write first builds an index list of the sheets. It then either writes the index and
 * every sheet into one file, or writes one file per sheet, named after the sheet's page attribute,
 * plus an index file. writeContents walks the XML recursively and hands items to writeItem and
 * cards to writeCard. href chooses between in-page fragments and links to other files according to
 * the mode kind, and every text and attribute value passes through esc before output.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Writes a documentation as HTML: a page per sheet plus an index (MULTI_HTML), or every sheet in
 * one page (SINGLE_HTML). Sections, divisions and cards become div and table elements carrying
 * their classes, items linking to elements become links.
 */
public class HTMLGenerationMode implements IGenerationMode {

	private final IGenerationModeKind modeKind;
	private final File targetDir;

	public HTMLGenerationMode(IGenerationModeKind modeKind, File targetDir) {
		this.modeKind = modeKind;
		this.targetDir = targetDir;
	}

	@Override
	public IGenerationModeKind getGenerationModeKind() {
		return modeKind;
	}

	@Override
	public File getTargetDir() {
		return targetDir;
	}

	/**
	 * Only SINGLE_HTML counts as single-page; every other kind takes the file-per-sheet branch.
	 */
	private boolean isSinglePage() {
		return modeKind.getKind() == IGenerationModeKindFactory.Kind.SINGLE_HTML;
	}

	@SuppressWarnings("unchecked")
	@Override
	public File write(Document modelDoc) throws IOException {
		// The folder is created first because the files below are opened directly in it; if it
		// cannot be made, opening the first file throws.
		targetDir.mkdirs();
		Element root = modelDoc.getRootElement();
		String title = root.attributeValue("title", "");
		List<Element> sheets = root.elements("Sheet");
		StringBuilder index = new StringBuilder();
		index.append("<ul class=\"Index\">\n");
		// Each sheet is linked by its page attribute; with no anchor, href gives "#page" in
		// single-page mode and "page.html" otherwise.
		for (Element sheet : sheets) {
			index.append("<li><a href=\"").append(href(sheet.attributeValue("page"), null)).append("\">")
					.append(esc(sheet.attributeValue("title"))).append("</a></li>\n");
		}
		index.append("</ul>\n");
		// The index file is the mode kind's file to open, or index.html when that is null or
		// empty, and write returns this same file.
		String indexName = StringUtils.defaultIfEmpty(modeKind.getFileToOpen(), "index.html");
		if (isSinglePage()) {
			// The single page starts with the index, and each sheet's div takes its page as id so
			// that the index's "#page" links land on it.
			StringBuilder body = new StringBuilder(index);
			for (Element sheet : sheets) {
				body.append("<div class=\"Sheet\" id=\"").append(esc(sheet.attributeValue("page"))).append("\">\n");
				writeContents(sheet, body);
				body.append("</div>\n");
			}
			writePage(new File(targetDir, indexName), title, body);
		} else {
			for (Element sheet : sheets) {
				StringBuilder body = new StringBuilder();
				// Each sheet file opens with a "top" anchor and a link back to the index, titled
				// with the document title.
				body.append("<div class=\"Sheet\"><a name=\"top\"></a><a class=\"IndexRef\" href=\"").append(esc(indexName))
						.append("\">").append(esc(title)).append("</a>\n");
				writeContents(sheet, body);
				body.append("</div>\n");
				// For example, page "Model_1" is written to Model_1.html; the index file is
				// written after all the sheets.
				writePage(new File(targetDir, sheet.attributeValue("page") + ".html"), sheet.attributeValue("title"), body);
			}
			writePage(new File(targetDir, indexName), title, index);
		}
		return new File(targetDir, indexName);
	}

	/**
	 * For example, page "P" with anchor "A" gives "#A" on a single page and "P.html#A" otherwise;
	 * without an anchor it gives "#P" or "P.html".
	 */
	private String href(String page, String anchor) {
		if (isSinglePage()) {
			return "#" + esc(anchor != null ? anchor : page);
		}
		return esc(page) + ".html" + (anchor != null ? "#" + esc(anchor) : "");
	}

	private void writePage(File file, String title, CharSequence body) throws IOException {
		// The page declares UTF-8 and is encoded as UTF-8 bytes, so the declared and actual
		// encodings match.
		String html = "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title)
				+ "</title>\n</head>\n<body>\n" + body + "</body>\n</html>\n";
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(html.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void writeContents(Element parent, StringBuilder sb) {
		for (Element e : (List<Element>) parent.elements()) {
			String name = e.getName();
			String cls = e.attributeValue("class");
			if ("Section".equals(name) || "Div".equals(name)) {
				// A section or division without a class takes its element name as its class.
				sb.append("<div class=\"").append(esc(StringUtils.defaultString(cls, name))).append("\">");
				// The contents of a GoToHeader division are wrapped in a link to the "top" anchor,
				// which only the per-sheet pages write.
				if ("GoToHeader".equals(cls)) {
					sb.append("<a href=\"#top\">");
					writeContents(e, sb);
					sb.append("</a>");
				} else {
					writeContents(e, sb);
				}
				sb.append("</div>\n");
			} else if ("Label".equals(name)) {
				sb.append("<span class=\"Label\">").append(esc(e.getText())).append("</span>");
			} else if ("Icon".equals(name)) {
				sb.append("<img src=\"").append(esc(e.attributeValue("path"))).append("\" alt=\"\"/>");
			} else if ("Anchor".equals(name)) {
				// Anchors become empty elements with an id, which the fragments from href point
				// at.
				sb.append("<a id=\"").append(esc(e.attributeValue("name"))).append("\"></a>");
			} else if ("Comment".equals(name)) {
				sb.append("<div class=\"Comment\">");
				for (Element t : (List<Element>) e.elements("Text")) {
					sb.append("<p>").append(esc(t.getText())).append("</p>");
				}
				sb.append("</div>");
			} else if ("Item".equals(name)) {
				writeItem(e, sb);
			} else if ("Card".equals(name)) {
				writeCard(e, sb);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void writeItem(Element e, StringBuilder sb) {
		sb.append("<span class=\"Item\">");
		String img = e.attributeValue("img");
		// A missing attribute means no value here, because the XML writer never stores empty
		// attributes.
		if (img != null) {
			sb.append("<img src=\"").append(esc(img)).append("\" alt=\"\"/>");
		}
		String page = e.attributeValue("page");
		// Only items with a page attribute, which are the linked ones, become links; their anchor
		// is optional.
		if (page != null) {
			sb.append("<a href=\"").append(href(page, e.attributeValue("anchor"))).append("\">")
					.append(esc(e.attributeValue("label"))).append("</a>");
		} else {
			sb.append(esc(e.attributeValue("label")));
		}
		String tag = e.attributeValue("tag");
		if (tag != null) {
			sb.append(" <span class=\"Tag\">[").append(esc(tag)).append("]</span>");
		}
		sb.append("</span>");
		for (Element c : (List<Element>) e.elements("Comment")) {
			for (Element t : (List<Element>) c.elements("Text")) {
				sb.append("<div class=\"Comment\"><p>").append(esc(t.getText())).append("</p></div>");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void writeCard(Element card, StringBuilder sb) {
		List<Element> columns = card.elements("Column");
		sb.append("<table class=\"").append(esc(StringUtils.defaultString(card.attributeValue("class"), "Card"))).append("\">\n");
		// The header row is left out only when hideHeader is exactly "true".
		if (!"true".equals(card.attributeValue("hideHeader"))) {
			sb.append("<tr>");
			for (Element column : columns) {
				sb.append("<th>").append(esc(column.attributeValue("title"))).append("</th>");
			}
			sb.append("</tr>\n");
		}
		for (Element row : (List<Element>) card.elements("Row")) {
			sb.append("<tr>");
			// Cells are placed by matching their column attribute to each Column key, so every
			// table row has one td per column even when a cell is missing; if several cells match,
			// the last one is used.
			for (Element column : columns) {
				Element cell = null;
				for (Element c : (List<Element>) row.elements("Cell")) {
					if (column.attributeValue("key").equals(c.attributeValue("column"))) {
						cell = c;
					}
				}
				sb.append("<td");
				if (cell != null && cell.attributeValue("class") != null) {
					sb.append(" class=\"").append(esc(cell.attributeValue("class"))).append("\"");
				}
				sb.append(">");
				if (cell != null) {
					writeContents(cell, sb);
				}
				sb.append("</td>");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}

	/**
	 * Null becomes an empty string before escaping, so missing attributes render as nothing.
	 */
	private static String esc(String s) {
		return StringEscapeUtils.escapeHtml(StringUtils.defaultString(s));
	}
}
