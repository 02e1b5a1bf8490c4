package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the model documentation as one PDF file ({@code index.pdf}): a front page, then a
 * chapter per page of the documentation (or a section of the last chapter, as
 * {@link #needsNewChapter(String, String)} decides), its property groups as tables in the order of
 * the attribute types given. It reads the documentation in its page form (see
 * {@link #createPagesElement(Element)}), which a subclass may reshape in
 * {@link #modifyRootElement(Element)}.
 */
public class PDFCreator {

	protected final Writer log;

	private final List<ModelDocAttributeType> modelDocAttrTypes;

	private Chapter currentChapter;

	public PDFCreator(Writer log, List<ModelDocAttributeType> modelDocAttrTypes) {
		this.log = log;
		this.modelDocAttrTypes = modelDocAttrTypes;
	}

	/** The output mode writing with this creator into the target folder. */
	public IGenerationMode createGenerationMode(final IGenerationModeKind kind, final File targetDir,
			final GenerationDocInfo docInfo) {
		return new IGenerationMode() {
			public IGenerationModeKind getGenerationModeKind() {
				return kind;
			}

			public File getTargetDir() {
				return targetDir;
			}

			public File write(org.dom4j.Document modelDoc) throws IOException {
				return create(modelDoc, targetDir, docInfo);
			}
		};
	}

	protected String getFileName() {
		return "index.pdf";
	}

	/** The writer of the output format. */
	protected DocWriter createWriter(com.lowagie.text.Document document, OutputStream out) throws DocumentException {
		return PdfWriter.getInstance(document, out);
	}

	/** Writes the documentation into the folder; returns the file written. */
	public File create(org.dom4j.Document modelDoc, File targetDir, GenerationDocInfo docInfo) throws IOException {
		Element root = createPagesElement(modelDoc.getRootElement());
		modifyRootElement(root);
		targetDir.mkdirs();
		File file = new File(targetDir, getFileName());
		com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4, 40, 40, 50, 50);
		try (OutputStream out = new FileOutputStream(file)) {
			createWriter(document, out);
			String title = docInfo != null && !docInfo.getTitle().isEmpty() ? docInfo.getTitle() : root.attributeValue("title", "");
			document.addTitle(title);
			if (docInfo != null) {
				document.addAuthor(docInfo.getAuthor());
			}
			document.open();
			PDFCreatorContext context = new PDFCreatorContext(document, targetDir, docInfo);
			addFrontPage(title, context);
			writePages(root, context);
			document.close();
		} catch (DocumentException e) {
			throw new IOException("Unable to write " + file + ": " + e.getMessage(), e);
		}
		if (log != null) {
			log.write("Written " + file + "\n");
		}
		return file;
	}

	/**
	 * The documentation in the page form: a {@code Page} per sheet (id, kind, title, tag), each
	 * section as an element named after its class holding a {@code Div} of that className, the
	 * containers' classes in {@code className}, and a title division's text as
	 * {@code Title/@title}.
	 */
	protected Element createPagesElement(Element modelDocRoot) {
		Element root = DocumentHelper.createElement("ModelDoc");
		copyAttributes(modelDocRoot, root);
		for (Element sheet : elements(modelDocRoot, null)) {
			Element page = root.addElement("Page");
			copyAttributes(sheet, page);
			for (Element section : elements(sheet, null)) {
				String className = section.attributeValue("class", section.getName());
				Element div = page.addElement(className.split(" ")[0]).addElement("Div");
				convert(section, div);
			}
		}
		return root;
	}

	private static void convert(Element from, Element to) {
		for (Iterator<?> it = from.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			to.addAttribute("class".equals(a.getName()) ? "className" : a.getName(), a.getValue());
		}
		boolean title = "Title".equals(from.attributeValue("class"));
		for (Element child : elements(from, null)) {
			if (title && "Label".equals(child.getName())) {
				to.addElement("Title").addAttribute("title", child.getText());
				continue;
			}
			Element copy = to.addElement(child.getName());
			if (child.elements().isEmpty() && !child.getText().isEmpty()) {
				copy.setText(child.getText());
			}
			convert(child, copy);
		}
	}

	private static void copyAttributes(Element from, Element to) {
		for (Iterator<?> it = from.attributeIterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			to.addAttribute(a.getName(), a.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	protected static List<Element> elements(Element parent, String name) {
		return new ArrayList<Element>(name == null ? parent.elements() : parent.elements(name));
	}

	/** Reshapes the page form before it is written (nothing by default). */
	public void modifyRootElement(Element rootElement) {
	}

	/** Whether the page of an element of that tag starts a chapter, rather than a section of the last one. */
	protected boolean needsNewChapter(String elementTag, String lastChapterTag) {
		return true;
	}

	/** Whether the section of the page is numbered one level deeper. */
	protected boolean incNumberDepth(String elementTag, String lastChapterTag) {
		return false;
	}

	/** The chapter being written (null before the first). */
	protected Chapter getCurrentChapter() {
		return currentChapter;
	}

	/** The id of the diagram of a page: its id. */
	protected String computeDiagramId(Element element) {
		return element.valueOf("@id");
	}

	/** Whether the title of a summary block of that className is left out. */
	protected boolean skipSummarySectionTitle(String child_className) {
		return false;
	}

	protected void addFrontPage(String title, PDFCreatorContext context) throws DocumentException {
		GenerationDocInfo info = context.docInfo;
		if (info != null && !info.getLogoFilePath().isEmpty() && new File(info.getLogoFilePath()).isFile()) {
			try {
				Image logo = Image.getInstance(info.getLogoFilePath());
				logo.scaleToFit(200, 100);
				context.document.add(logo);
			} catch (IOException e) {
				// no logo
			}
		}
		context.document.add(new Paragraph(title, context.titleFont));
		if (info != null) {
			for (String line : new String[] { info.getAuthor(), info.getCompanyName() }) {
				if (!line.isEmpty()) {
					context.document.add(new Paragraph(line, context.normalFont));
				}
			}
		}
		context.document.newPage();
	}

	private void writePages(Element root, PDFCreatorContext context) throws DocumentException {
		currentChapter = null;
		String chapterTag = null;
		int number = 0;
		for (Element page : elements(root, "Page")) {
			String tag = page.attributeValue("tag", page.attributeValue("kind", ""));
			Paragraph title = new Paragraph(page.attributeValue("title", page.attributeValue("id", "")), context.headingFont);
			Section section;
			if (currentChapter == null || needsNewChapter(tag, chapterTag)) {
				if (currentChapter != null) {
					context.document.add(currentChapter);
				}
				currentChapter = new Chapter(title, ++number);
				chapterTag = tag;
				section = currentChapter;
			} else {
				section = currentChapter.addSection(title);
				if (incNumberDepth(tag, chapterTag)) {
					section.setNumberDepth(section.getNumberDepth() + 1);
				}
			}
			String pageName = page.attributeValue("page", page.attributeValue("id", ""));
			section.add(new Paragraph(new Chunk("", context.normalFont).setLocalDestination(pageName)));
			fillPage(page, section, context);
		}
		if (currentChapter != null) {
			context.document.add(currentChapter);
		}
	}

	/** Adds the sections of a page: property groups as tables, the rest as paragraphs. */
	protected void fillPage(Element page, Section section, PDFCreatorContext context) {
		for (Element pageSection : elements(page, null)) {
			for (Element div : elements(pageSection, "Div")) {
				if (hasPropertyGroups(div)) {
					Paragraph properties = createPropertiesParagraph(div, context);
					if (properties != null) {
						section.add(properties);
					}
					// written as tables: not again as text
					for (Element child : elements(div, "Div")) {
						if (child.valueOf("@className").startsWith("PropertyGroup ")) {
							child.detach();
						}
					}
				}
				Paragraph paragraph = createParagraph(div, context, pageSection.getName().equals("SummarySection"));
				if (paragraph != null) {
					section.add(paragraph);
				}
			}
		}
	}

	private static boolean hasPropertyGroups(Element div) {
		for (Element child : elements(div, "Div")) {
			if (child.valueOf("@className").startsWith("PropertyGroup ")) {
				return true;
			}
		}
		return false;
	}

	/** The paragraph of the property groups (the Divs whose class names an attribute type) of the element. */
	protected Paragraph createPropertiesParagraph(Element element, PDFCreatorContext context) {
		Set<Element> set = new LinkedHashSet<Element>();
		for (Element div : elements(element, "Div")) {
			try {
				getModelDocAttributeType(div.valueOf("@className"));
				set.add(div);
			} catch (IllegalArgumentException e) {
				// not a property group
			}
		}
		return internalCreatePropertiesParagraph(element, set, context);
	}

	/** The attribute type of a property group's className (one of its words); throws when none. */
	protected ModelDocAttributeType getModelDocAttributeType(String className) {
		for (String word : className.split(" ")) {
			for (ModelDocAttributeType type : modelDocAttrTypes) {
				if (type.getId().equals(word)) {
					return type;
				}
			}
		}
		throw new IllegalArgumentException("No attribute type for " + className);
	}

	/** A table per property group, in the order of the attribute types; null when there are none. */
	protected Paragraph internalCreatePropertiesParagraph(Element element, Set<Element> propertyDivs, PDFCreatorContext context) {
		if (propertyDivs.isEmpty()) {
			return null;
		}
		Paragraph paragraph = new Paragraph();
		for (ModelDocAttributeType type : modelDocAttrTypes) {
			for (Element div : propertyDivs) {
				if (type.equals(getModelDocAttributeType(div.valueOf("@className")))) {
					PdfPTable table = createPropertyTabTable(div, context);
					if (table != null) {
						paragraph.add(table);
					}
				}
			}
		}
		return paragraph;
	}

	/** The table of a property group: its title, then a row per property. */
	protected PdfPTable createPropertyTabTable(Element tab, PDFCreatorContext context) {
		if (tab == null) {
			return null;
		}
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.setSpacingBefore(4);
		PdfPCell title = new PdfPCell(new Phrase(tab.valueOf("Div[@className = 'PropertyGroupTitle']"), context.headingFont));
		title.setColspan(2);
		table.addCell(title);
		for (Object row : tab.selectNodes(".//Card/Row")) {
			List<Element> cells = elements((Element) row, "Cell");
			if (cells.size() < 2) {
				continue;
			}
			table.addCell(new Phrase(text(cells.get(0)), context.normalFont));
			table.addCell(new Phrase(text(cells.get(cells.size() - 1)), context.normalFont));
		}
		return table;
	}

	private static String text(Element element) {
		return element.getStringValue().replaceAll("\\s+", " ").trim();
	}

	/** The paragraph of a division: its title, text, items (linked), comments, tables and images. */
	protected Paragraph createParagraph(Element div, PDFCreatorContext context, boolean summary) {
		Paragraph paragraph = new Paragraph();
		paragraph.setFont(context.normalFont);
		fill(paragraph, div, context, summary);
		return paragraph.isEmpty() ? null : paragraph;
	}

	private void fill(Paragraph paragraph, Element element, PDFCreatorContext context, boolean summary) {
		for (Element child : elements(element, null)) {
			String name = child.getName();
			if ("Title".equals(name)) {
				paragraph.add(new Paragraph(child.attributeValue("title", ""), context.headingFont));
			} else if ("Label".equals(name)) {
				paragraph.add(new Chunk(child.getText() + " ", context.normalFont));
			} else if ("Item".equals(name)) {
				Chunk chunk = new Chunk(child.attributeValue("label", "") + " ", context.normalFont);
				if (child.attributeValue("page") != null) {
					chunk.setLocalGoto(child.attributeValue("page"));
				}
				paragraph.add(chunk);
			} else if ("Comment".equals(name)) {
				paragraph.add(new Paragraph(text(child), context.commentFont));
			} else if ("Icon".equals(name)) {
				addImage(paragraph, child.attributeValue("path"), context);
			} else if ("Card".equals(name)) {
				PdfPTable table = createCardTable(child, context);
				if (table != null) {
					paragraph.add(table);
				}
			} else if ("Div".equals(name)) {
				String className = child.valueOf("@className");
				if (summary && skipSummarySectionTitle(className)) {
					Element title = (Element) child.selectSingleNode("Div[@className = 'Title']");
					if (title != null) {
						title.detach();
					}
				}
				Paragraph sub = new Paragraph();
				fill(sub, child, context, summary);
				if (!sub.isEmpty()) {
					paragraph.add(sub);
				}
			}
		}
	}

	private static void addImage(Paragraph paragraph, String path, PDFCreatorContext context) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.targetDir, path);
		}
		if (!file.isFile()) {
			return;
		}
		try {
			Image image = Image.getInstance(file.getAbsolutePath());
			image.scaleToFit(context.document.getPageSize().getWidth() - 80, context.document.getPageSize().getHeight() - 120);
			paragraph.add(new Chunk(image, 0, 0, true));
		} catch (Exception e) {
			paragraph.add(new Chunk(file.getName(), context.commentFont));
		}
	}

	private PdfPTable createCardTable(Element card, PDFCreatorContext context) {
		List<Element> columns = elements(card, "Column");
		if (columns.isEmpty()) {
			return null;
		}
		PdfPTable table = new PdfPTable(columns.size());
		table.setWidthPercentage(100);
		table.setSpacingBefore(2);
		if (!"true".equals(card.attributeValue("hideHeader"))) {
			for (Element column : columns) {
				table.addCell(new Phrase(column.attributeValue("title", ""), context.headingFont));
			}
		}
		for (Element row : elements(card, "Row")) {
			for (Element column : columns) {
				Element cell = (Element) row.selectSingleNode("Cell[@column = '" + column.attributeValue("key") + "']");
				table.addCell(new Phrase(cell == null ? "" : text(cell), context.normalFont));
			}
		}
		return table;
	}
}
