/*
 * Converts a WRDoc XML file to HTML, PDF or Eclipse help, all following the same section model.
 * HTML comes from running the inline XSLT stylesheet over the file's contents; PDF comes from
 * reading the file with dom4j and building an iText document with the root's title and content
 * followed by one chapter per root child, nesting deeper elements as sections. Eclipse help writes
 * the HTML page plus a toc.xml whose topic links reuse the stylesheet's "section-1.2" anchors,
 * recomputed in Java by anchor(). Each create method builds its whole output in memory and only
 * then writes it with Workspaces.writeFile, reporting progress through a SubMonitor. The singleton
 * also holds one GroovyRegistry for the templates.
 */
package com.cyderex.commons.doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.xml.sax.SAXException;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.lowagie.text.Chapter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Turns WRDoc files (the XML that the WRDoc Groovy templates write) into HTML, PDF and Eclipse
 * help. A WRDoc is read as nested sections: each element is a section titled by its "title"
 * attribute (else "name", else its element name); its other attributes are listed as
 * "name: value" lines and its own text is a paragraph.
 */
public final class WRDocPlugin {

	/** Renders a WRDoc as HTML: nested sections with anchors, attribute lists and text. */
	private static final String HTML_STYLESHEET = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='html' encoding='UTF-8' indent='yes'/>"
			+ "<xsl:template match='/'><html><head>"
			+ "<title><xsl:apply-templates select='*' mode='title'/></title></head>"
			+ "<body><xsl:apply-templates select='*'><xsl:with-param name='level' select='1'/></xsl:apply-templates></body></html></xsl:template>"
			+ "<xsl:template match='*' mode='title'><xsl:choose><xsl:when test='@title'><xsl:value-of select='@title'/></xsl:when>"
			+ "<xsl:when test='@name'><xsl:value-of select='@name'/></xsl:when><xsl:otherwise><xsl:value-of select='local-name()'/></xsl:otherwise></xsl:choose></xsl:template>"
			+ "<xsl:template match='*'><xsl:param name='level'/>"
			+ "<div class='section'><a><xsl:attribute name='name'>section-<xsl:number level='multiple' count='*' format='1.1'/></xsl:attribute></a>"
			+ "<xsl:variable name='h'><xsl:choose><xsl:when test='$level &gt; 6'>6</xsl:when><xsl:otherwise><xsl:value-of select='$level'/></xsl:otherwise></xsl:choose></xsl:variable>"
			+ "<xsl:element name='h{$h}'><xsl:apply-templates select='.' mode='title'/></xsl:element>"
			+ "<xsl:if test=\"@*[local-name() != 'title' and local-name() != 'name']\"><ul>"
			+ "<xsl:for-each select=\"@*[local-name() != 'title' and local-name() != 'name']\"><li><b><xsl:value-of select='local-name()'/></b>: <xsl:value-of select='.'/></li></xsl:for-each></ul></xsl:if>"
			+ "<xsl:if test='normalize-space(text())'><p><xsl:value-of select='normalize-space(text())'/></p></xsl:if>"
			+ "<xsl:apply-templates select='*'><xsl:with-param name='level' select='$level + 1'/></xsl:apply-templates></div></xsl:template>"
			+ "</xsl:stylesheet>";

	/**
	 * Created when the class loads; getDefault always returns this instance.
	 */
	private static final WRDocPlugin INSTANCE = new WRDocPlugin();

	/**
	 * One registry for the instance's lifetime, handed out as is by getGroovyRegistry.
	 */
	private final GroovyRegistry groovyRegistry = new GroovyRegistry();

	private WRDocPlugin() {
	}

	public static WRDocPlugin getDefault() {
		return INSTANCE;
	}

	/** The registry of the WRDoc Groovy templates. */
	public GroovyRegistry getGroovyRegistry() {
		return groovyRegistry;
	}

	/** The class loader the WRDoc templates are compiled with. */
	public ClassLoader getGroovyClassLoader() {
		return WRDocPlugin.class.getClassLoader();
	}

	/** Writes the WRDoc as an HTML page. */
	public void createHTML(IFile wrDocFile, IFile htmlFile, IProgressMonitor monitor)
			throws CoreException, IOException, SAXException, TransformerException, ParserConfigurationException {
		// Two units of work: one for the transformation, one for the write.
		SubMonitor sub = SubMonitor.convert(monitor, "Creating " + htmlFile.getName(), 2);
		String html = toHtml(wrDocFile);
		sub.worked(1);
		// The page is encoded as UTF-8, the encoding the stylesheet's output declares.
		Workspaces.writeFile(htmlFile, ByteSource.wrap(html.getBytes("UTF-8")), sub.newChild(1));
	}

	private static String toHtml(IFile wrDocFile) throws CoreException, TransformerException {
		// The stylesheet is compiled again on every call; nothing is cached.
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(HTML_STYLESHEET)));
		StringWriter out = new StringWriter();
		InputStream in = wrDocFile.getContents(true);
		try {
			// Passing the location URI as system ID lets relative references in the WRDoc resolve
			// against the file's folder; it is null when the file has no local location.
			transformer.transform(new StreamSource(in, wrDocFile.getLocationURI() != null ? wrDocFile.getLocationURI().toString() : null),
					new StreamResult(out));
		} finally {
			// A failure on close is swallowed so it cannot hide the transformation's result or its
			// exception.
			try {
				in.close();
			} catch (IOException e) {
				// ignored
			}
		}
		return out.toString();
	}

	/** Writes the WRDoc as a PDF document, one chapter per top section. */
	public void createPDF(IFile wrDocFile, IFile pdfFile, IProgressMonitor monitor) throws CoreException, IOException {
		SubMonitor sub = SubMonitor.convert(monitor, "Creating " + pdfFile.getName(), 2);
		// The WRDoc is parsed before any PDF work, so invalid XML fails with IOException and no
		// file is written.
		Element root = read(wrDocFile).getRootElement();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.lowagie.text.Document pdf = new com.lowagie.text.Document();
		try {
			// The writer must be attached before open; it writes into the in-memory buffer, so the
			// workspace file is only touched after the PDF is complete.
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			pdf.addTitle(title(root));
			pdf.add(new Paragraph(title(root), FontFactory.getFont(FontFactory.HELVETICA, 20, Font.BOLD)));
			addContent(pdf, root);
			// Chapters are numbered from 1, one per child of the root, in document order.
			int number = 1;
			for (Iterator<?> i = root.elementIterator(); i.hasNext();) {
				Element child = (Element) i.next();
				Chapter chapter = new Chapter(new Paragraph(title(child), FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD)), number++);
				addContent(chapter, child);
				// Depth 1 for sections directly inside a chapter.
				addSections(chapter, child, 1);
				pdf.add(chapter);
			}
			// Closing finishes the PDF in the buffer; it must happen before out.toByteArray is
			// read.
			pdf.close();
		} catch (com.lowagie.text.DocumentException e) {
			// An iText failure becomes IOException and leaves the target file unwritten.
			throw new IOException("Cannot write " + pdfFile.getFullPath() + ": " + e.getMessage(), e);
		}
		sub.worked(1);
		Workspaces.writeFile(pdfFile, ByteSource.wrap(out.toByteArray()), sub.newChild(1));
	}

	private static void addSections(Section parent, Element element, int depth) {
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			Element child = (Element) i.next();
			// The heading size shrinks with depth but never below 10: depth 1 gives 12, depth 2
			// and deeper give 10.
			Section section = parent.addSection(new Paragraph(title(child), FontFactory.getFont(FontFactory.HELVETICA, Math.max(10, 14 - 2 * depth), Font.BOLD)));
			addContent(section, child);
			addSections(section, child, depth + 1);
		}
	}

	/** The element's attributes (but its title) as "name: value" lines, then its text. */
	private static List<Paragraph> content(Element element) {
		List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		for (Iterator<?> i = element.attributeIterator(); i.hasNext();) {
			Attribute attribute = (Attribute) i.next();
			// Both "title" and "name" are skipped, as the stylesheet does, even when "name" was
			// not used as the title: an element with both shows its name nowhere.
			if (!"title".equals(attribute.getName()) && !"name".equals(attribute.getName())) {
				paragraphs.add(new Paragraph(attribute.getName() + ": " + attribute.getValue()));
			}
		}
		// Only the element's own text is used; the text of child elements belongs to their own
		// sections.
		if (!Strings.isNullOrEmpty(element.getTextTrim())) {
			paragraphs.add(new Paragraph(element.getTextTrim()));
		}
		return paragraphs;
	}

	/**
	 * Two overloads because iText's Section.add and Document.add differ, and only Document.add
	 * throws DocumentException.
	 */
	private static void addContent(Section section, Element element) {
		for (Paragraph paragraph : content(element)) {
			section.add(paragraph);
		}
	}

	private static void addContent(com.lowagie.text.Document pdf, Element element) throws com.lowagie.text.DocumentException {
		for (Paragraph paragraph : content(element)) {
			pdf.add(paragraph);
		}
	}

	/**
	 * Writes the WRDoc as Eclipse help into the folder: the HTML page (named after the WRDoc) and
	 * a toc.xml whose topics point at its sections.
	 */
	public void createEclipseHelpReference(IFile wrDocFile, IFolder folder, IProgressMonitor monitor) throws CoreException, IOException {
		SubMonitor sub = SubMonitor.convert(monitor, "Creating Eclipse help", 3);
		// Drops the last extension: "guide.wrdoc" gives "guide", "a.b.xml" gives "a.b", and a name
		// without a dot stays unchanged.
		String baseName = wrDocFile.getName().replaceFirst("\\.[^.]*$", "");
		String html;
		try {
			// Unlike createHTML, a transformation error is wrapped in a CoreException with an
			// error status.
			html = toHtml(wrDocFile);
		} catch (TransformerException e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Cannot convert " + wrDocFile.getFullPath(), null));
		}
		sub.worked(1);
		Workspaces.writeFile(folder.getFile(baseName + ".html"), ByteSource.wrap(html.getBytes("UTF-8")), sub.newChild(1));
		// The file is read a second time, now with dom4j, to build the table of contents from the
		// same element tree.
		Element root = read(wrDocFile).getRootElement();
		Document toc = DocumentHelper.createDocument();
		Element tocRoot = toc.addElement("toc").addAttribute("label", title(root)).addAttribute("topic", baseName + ".html");
		addTopics(tocRoot, root, baseName + ".html");
		Workspaces.writeFile(folder.getFile("toc.xml"), ByteSource.wrap(toc.asXML().getBytes("UTF-8")), sub.newChild(1));
	}

	private static void addTopics(Element parentTopic, Element element, String href) {
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			Element child = (Element) i.next();
			// The link must match the stylesheet's anchor names ("section-" plus the xsl:number
			// path), otherwise help topics point at no section.
			Element topic = parentTopic.addElement("topic").addAttribute("label", title(child)).addAttribute("href", href + "#section-" + anchor(child));
			addTopics(topic, child, href);
		}
	}

	/** The element's position path ("1.2.3"), as the HTML stylesheet numbers its section anchors. */
	private static String anchor(Element element) {
		Element parent = element.getParent();
		// In dom4j the root element has no parent, so it counts as 1; indexOf over elements()
		// counts only element siblings, like count='*'. The second child of the root's first child
		// gives "1.1.2".
		int index = parent == null ? 1 : parent.elements().indexOf(element) + 1;
		return (parent == null ? "" : anchor(parent) + ".") + index;
	}

	private static String title(Element element) {
		String title = element.attributeValue("title");
		if (Strings.isNullOrEmpty(title)) {
			title = element.attributeValue("name");
		}
		// Falls back from title to name to the element's name; an empty attribute counts as
		// missing, as in the stylesheet.
		return Strings.isNullOrEmpty(title) ? element.getName() : title;
	}

	private static Document read(IFile file) throws CoreException, IOException {
		InputStream in = file.getContents(true);
		try {
			// The stream is closed in the finally block even when parsing fails, and the parse
			// error is rethrown with the file's path.
			return new SAXReader().read(in);
		} catch (DocumentException e) {
			throw new IOException("Invalid WRDoc " + file.getFullPath() + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
	}
}
