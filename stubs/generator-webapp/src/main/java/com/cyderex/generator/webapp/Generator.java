package com.cyderex.generator.webapp;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.FolderTagProvider;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.model.ProjectType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * STAND-IN (generator engine) for the web application generator: see {@link AbstractGenerator}.
 * Pages (and their areas and site views) get an HTML page below the output folder; the
 * application gets WEB-INF/web.xml.
 */
public class Generator extends AbstractGenerator {

	private static final List<String> PAGE_ELEMENTS = java.util.Arrays.asList("Page", "Area", "SiteView");

	private final ProjectType projectType;
	private final File uiPluginDir;

	Generator(ProjectType projectType, File projectDir, File webappPluginDir, File uiPluginDir) {
		super(projectDir, webappPluginDir);
		this.projectType = projectType;
		this.uiPluginDir = uiPluginDir;
	}

	public static Builder builder(ProjectType projectType, File projectDir, File webappPluginDir, File uiPluginDir) {
		return new Builder(new Generator(projectType, projectDir, webappPluginDir, uiPluginDir));
	}

	/**
	 * A generator configured by a GenerationConfig.xml (Configuration/Properties/Property[@name]):
	 * projectPath (the model), outputPath, projectDir, webappPluginDir, uiPluginDir.
	 */
	public static Generator createFromConfig(File configFile) throws Exception {
		Document conf = XMLUtils.parseXMLFile(configFile, null);
		Generator generator = new Generator(null, new File(property(conf, "projectDir")), fileOrNull(property(conf, "webappPluginDir")),
				fileOrNull(property(conf, "uiPluginDir")));
		generator.projectFile = new File(property(conf, "projectPath"));
		generator.outputDir = new File(property(conf, "outputPath"));
		for (Iterator<?> i = conf.getRootElement().selectNodes("Properties/Property").iterator(); i.hasNext();) {
			Element property = (Element) i.next();
			generator.contextProperties.put(property.attributeValue("name"), property.getText());
		}
		return generator;
	}

	private static String property(Document conf, String name) {
		return conf.getRootElement().valueOf("Properties/Property[@name='" + name + "']");
	}

	private static File fileOrNull(String path) {
		return path == null || path.length() == 0 ? null : new File(path);
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	/**
	 * Generates the application; generations holding the same lock run one at a time. Beside the
	 * report, <code>.Temp~/.deployPath</code> holds the output folder, where the debugger finds the
	 * application's name (for a module, <code>…/shop.ear/admin.war</code>).
	 */
	public void generateWebApp(Optional<?> lock) throws IOException {
		File reportDir = new File(projectDir, ".Temp~");
		if (lock.isPresent()) {
			synchronized (lock.get()) {
				generate(projectFile, outputDir, reportDir);
			}
		} else {
			generate(projectFile, outputDir, reportDir);
		}
		FileUtils.writeStringToFile(new File(reportDir, ".deployPath"), outputDir.getPath(), "UTF-8");
	}

	@Override
	protected List<GeneratedPath> computePages(Element element) {
		List<GeneratedPath> pages = new ArrayList<GeneratedPath>();
		if (PAGE_ELEMENTS.contains(element.getName()) && element.attributeValue("id") != null) {
			pages.add(new GeneratedPath(fileName(element.attributeValue("id")) + ".html", context(element)));
		}
		return pages;
	}

	/** The addresses (relative to the application) at which the element can be seen in a browser. */
	public Collection<GeneratedPath> computedGeneratedWebappPaths(Element element) {
		List<GeneratedPath> pages = computePages(element);
		for (Element e = element.getParent(); pages.isEmpty() && e != null; e = e.getParent()) {
			pages = computePages(e);
		}
		return pages;
	}

	@Override
	protected void writeApplication(Document model, File targetDir, Element errors) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">\n");
		sb.append("  <display-name>").append(escape(name(model.getRootElement()))).append("</display-name>\n");
		// the home of the home site view (web view) of the web model, else of the first one with a home, else the first
		// page: of this project's own, not another sub-project's (_sel="f")
		String views = "//*[(self::SiteView or self::WebView) and @home!='' and not(@_sel='f')]";
		String homeId = model.valueOf(views + "[@id=../@homeSiteView or @id=../@homeWebView]/@home");
		homeId = homeId.length() > 0 ? homeId : model.valueOf(views + "/@home");
		Element home = (Element) model.selectSingleNode(homeId.length() > 0 ? "//*[@id='" + homeId + "']" : "//Page[not(@_sel='f')]");
		if (home != null && home.attributeValue("id") != null) {
			sb.append("  <welcome-file-list><welcome-file>").append(fileName(home.attributeValue("id")))
					.append(".html</welcome-file></welcome-file-list>\n");
		}
		sb.append("</web-app>\n");
		File webXml = new File(targetDir, "WEB-INF/web.xml");
		webXml.getParentFile().mkdirs();
		FileUtils.writeStringToFile(webXml, sb.toString(), "UTF-8");
	}

	public String generateLayoutXML(String pageId, Element element) {
		return layoutXML(pageId, element);
	}

	/** The default styling of web applications: the built-in style, no special layouts. */
	public static StylingProfile createStylingProfile() {
		return new StylingProfile("BUILTIN", null, Collections.<String> emptySet(), Collections.<String> emptySet(),
				Collections.<String> emptySet());
	}

	public static IGroovyTagProvider createWebAppGenerationTagProvider(File webappPluginDir) {
		return new FolderTagProvider(webappPluginDir, null);
	}

	public static String retrieveSampleLayoutTemplate(File pluginDir, LayoutType type) throws IOException {
		return sampleLayoutTemplate(pluginDir, type);
	}

	/** Configures a generator. */
	public static class Builder {

		private final Generator generator;

		Builder(Generator generator) {
			this.generator = generator;
		}

		public Builder setContextProperty(String name, Object value) {
			generator.contextProperties.put(name, value);
			return this;
		}

		public Builder outputDir(File outputDir) {
			generator.outputDir = outputDir;
			return this;
		}

		public Builder projectFile(File projectFile) {
			generator.projectFile = projectFile;
			return this;
		}

		public Builder addComponentsPlugin(File pluginDir) {
			generator.componentsPlugins.add(pluginDir);
			return this;
		}

		public Builder addStylePlugin(String name, File pluginDir) {
			generator.stylePlugins.put(name, pluginDir);
			return this;
		}

		public Generator build() {
			return generator;
		}
	}

	File getUiPluginDir() {
		return uiPluginDir;
	}
}
