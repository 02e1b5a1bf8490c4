package com.cyderex.generator;

import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * STAND-IN (generator engine): the maker's application generator is a whole engine and is not
 * part of this program. This replacement writes, for every model element with an id (but what the
 * model file marks <code>_sel="f"</code>, owned by another sub-project), an XML descriptor
 * holding the element's attributes, plus the pages of its kind of application, and
 * reports generation problems in <code>.Temp~/Generation.xml</code> of the project (an
 * <code>Errors</code> root with <code>Exception</code> children: target id, Reason, Cause), with
 * <code>.Temp~/.multiFileIdConversionMap</code> beside it (run-time id = model id).
 */
public abstract class AbstractGenerator {

	public static final String DESCRIPTORS_DIR = "WEB-INF/descr";

	protected final File projectDir;
	protected final File pluginDir;
	protected File projectFile;
	protected File outputDir;
	protected final Map<String, Object> contextProperties = new LinkedHashMap<String, Object>();
	protected final List<File> componentsPlugins = new ArrayList<File>();
	protected final Map<String, File> stylePlugins = new LinkedHashMap<String, File>();

	protected AbstractGenerator(File projectDir, File pluginDir) {
		this.projectDir = projectDir;
		this.pluginDir = pluginDir;
	}

	/** The folder of descriptors below the output folder. */
	protected String getDescriptorsDir() {
		return DESCRIPTORS_DIR;
	}

	/** The files written for an element (only files of elements with an id). */
	public Collection<GeneratedFiles> computeGeneratedFiles(Element element) {
		List<GeneratedFiles> result = new ArrayList<GeneratedFiles>();
		String id = element.attributeValue("id");
		if (id == null || id.length() == 0) {
			return result;
		}
		GeneratedFiles descriptors = new GeneratedFiles("Descriptor");
		descriptors.add(new GeneratedPath(getDescriptorsDir() + "/" + fileName(id) + ".xml", context(element)));
		result.add(descriptors);
		GeneratedFiles pages = new GeneratedFiles("Page");
		for (GeneratedPath page : computePages(element)) {
			pages.add(page);
		}
		if (pages.iterator().hasNext()) {
			result.add(pages);
		}
		return result;
	}

	/** The pages written for an element; none by default. */
	protected List<GeneratedPath> computePages(Element element) {
		return new ArrayList<GeneratedPath>();
	}

	/** The element and its ancestors with an id, outermost first. */
	protected static List<Element> context(Element element) {
		List<Element> context = new ArrayList<Element>();
		for (Element e = element; e != null; e = e.getParent()) {
			if (e.attributeValue("id") != null) {
				context.add(0, e);
			}
		}
		return context;
	}

	/** An id made safe as a file name: full ids "a#b" become "a_b". */
	protected static String fileName(String id) {
		return id.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Reads the model, writes the descriptors and pages, and the Generation.xml report. */
	protected void generate(File modelFile, File targetDir, File reportDir) throws IOException {
		Document report = DocumentHelper.createDocument();
		Element errors = report.addElement("Errors");
		Properties ids = new Properties();
		try {
			Document model = XMLUtils.parseXMLFile(modelFile, null);
			for (Object node : model.selectNodes("//*[@id]")) {
				ids.setProperty(((Element) node).attributeValue("id"), ((Element) node).attributeValue("id"));
			}
			targetDir.mkdirs();
			writeElement(model.getRootElement(), targetDir, errors);
			writeApplication(model, targetDir, errors);
		} catch (Exception e) {
			Element exception = errors.addElement("Exception");
			exception.addAttribute("target", "");
			exception.addElement("Reason").setText("Unable to generate from " + modelFile);
			exception.addElement("Cause").setText(String.valueOf(e));
		}
		if (reportDir != null) {
			reportDir.mkdirs();
			FileUtils.writeStringToFile(new File(reportDir, "Generation.xml"), XMLUtils.serializeXML(report, true), "UTF-8");
			// the map from run-time id to model id that the IDE reads (the debugger's locations): the ids are kept
			try (OutputStream out = new FileOutputStream(new File(reportDir, ".multiFileIdConversionMap"))) {
				ids.store(out, null);
			}
		}
	}

	private void writeElement(Element element, File targetDir, Element errors) throws IOException {
		if ("f".equals(element.attributeValue("_sel"))) {
			return; // another sub-project's element (DeployHelper.createTempProjectFile): that project generates it
		}
		String id = element.attributeValue("id");
		if (id != null && id.length() > 0) {
			Element descriptor = DocumentHelper.createElement(element.getName());
			for (Iterator<?> i = element.attributeIterator(); i.hasNext();) {
				descriptor.add((org.dom4j.Attribute) ((org.dom4j.Attribute) i.next()).clone());
			}
			for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
				Element child = (Element) i.next();
				if (child.attributeValue("id") != null) {
					descriptor.addElement("Ref").addAttribute("id", child.attributeValue("id")).addAttribute("type", child.getName());
				}
			}
			File file = new File(targetDir, getDescriptorsDir() + "/" + fileName(id) + ".xml");
			file.getParentFile().mkdirs();
			FileUtils.writeStringToFile(file, XMLUtils.serializeXML(DocumentHelper.createDocument(descriptor), true), "UTF-8");
			for (GeneratedPath page : computePages(element)) {
				File pageFile = new File(targetDir, page.getPath());
				pageFile.getParentFile().mkdirs();
				FileUtils.writeStringToFile(pageFile, renderPage(element), "UTF-8");
			}
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			writeElement((Element) i.next(), targetDir, errors);
		}
	}

	/** The content of a page of an element. */
	protected String renderPage(Element element) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
		sb.append(escape(name(element))).append("</title></head>\n<body>\n<h1>").append(escape(name(element))).append("</h1>\n");
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			Element child = (Element) i.next();
			if (child.attributeValue("id") != null) {
				sb.append("<div class=\"").append(escape(child.getName())).append("\" id=\"").append(escape(child.attributeValue("id")))
						.append("\">").append(escape(name(child))).append("</div>\n");
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	/** Writes what the whole application needs besides the per-element files. */
	protected abstract void writeApplication(Document model, File targetDir, Element errors) throws IOException;

	protected static String name(Element element) {
		String name = element.attributeValue("name");
		return name != null && name.length() > 0 ? name : element.attributeValue("id", element.getName());
	}

	protected static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The XML of an element's layout: the element with its id'd descendants as a layout tree. */
	protected static String layoutXML(String pageId, Element element) {
		Element layout = DocumentHelper.createElement("Layout");
		if (pageId != null) {
			layout.addAttribute("page", pageId);
		}
		appendLayout(layout, element);
		return XMLUtils.serializeXML(DocumentHelper.createDocument(layout), true);
	}

	private static void appendLayout(Element parent, Node node) {
		if (!(node instanceof Element)) {
			return;
		}
		Element element = (Element) node;
		Element target = parent;
		if (element.attributeValue("id") != null) {
			target = parent.addElement("Item").addAttribute("id", element.attributeValue("id")).addAttribute("type", element.getName())
					.addAttribute("name", name(element));
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			appendLayout(target, (Element) i.next());
		}
	}

	/** The sample template of a layout type: Samples/&lt;suffix&gt;.template of the plug-in, else a minimal one. */
	protected static String sampleLayoutTemplate(File pluginDir, LayoutType type) throws IOException {
		File sample = pluginDir != null ? new File(pluginDir, "Samples/" + type.getFileSuffix() + ".template") : null;
		if (sample != null && sample.isFile()) {
			return FileUtils.readFileToString(sample, "UTF-8");
		}
		return "<div class=\"" + type.getTypeValue() + "\">${element?.attributeValue('name') ?: ''}</div>\n";
	}
}
