package com.cyderex.generator.mobile;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.AbstractGenerator;
import com.cyderex.generator.FolderTagProvider;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.query.StylingProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * STAND-IN (generator engine) for the mobile application generator: see {@link AbstractGenerator}.
 * Descriptors go to www/descr; screens get an HTML page below www; the application gets
 * www/index.html listing its screens.
 */
public class Generator extends AbstractGenerator {

	private final List<String> options;
	private File standardBundlesDir;

	Generator(File projectDir, File mobilePluginDir, List<String> options) {
		super(projectDir, mobilePluginDir);
		this.options = options;
	}

	public static Builder builder(File projectDir, File mobilePluginDir, List<String> options) {
		return new Builder(new Generator(projectDir, mobilePluginDir, options));
	}

	public List<String> getOptions() {
		return options;
	}

	@Override
	protected String getDescriptorsDir() {
		return "www/descr";
	}

	/** Generates the application into the output folder; problems go to projectDir/.Temp~/Generation.xml. */
	public void generate() throws IOException {
		generate(projectFile, outputDir, new File(projectDir, ".Temp~"));
	}

	@Override
	protected List<GeneratedPath> computePages(Element element) {
		List<GeneratedPath> pages = new ArrayList<GeneratedPath>();
		if ("Screen".equals(element.getName()) && element.attributeValue("id") != null) {
			pages.add(new GeneratedPath("www/" + fileName(element.attributeValue("id")) + ".html", context(element)));
		}
		return pages;
	}

	@Override
	protected void writeApplication(Document model, File targetDir, Element errors) throws IOException {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>");
		sb.append(escape(name(model.getRootElement()))).append("</title></head>\n<body>\n<ul>\n");
		for (Iterator<?> i = model.getRootElement().selectNodes("//Screen[@id]").iterator(); i.hasNext();) {
			Element screen = (Element) i.next();
			sb.append("<li><a href=\"").append(fileName(screen.attributeValue("id"))).append(".html\">").append(escape(name(screen)))
					.append("</a></li>\n");
		}
		sb.append("</ul>\n</body></html>\n");
		File index = new File(targetDir, "www/index.html");
		index.getParentFile().mkdirs();
		FileUtils.writeStringToFile(index, sb.toString(), "UTF-8");
	}

	public String generateLayoutXML(String pageId, Element element) {
		return layoutXML(pageId, element);
	}

	/** The default style: this bundle's own, contributed in its plugin.xml and named by its Bundle-Name. */
	public static StylingProfile createStylingProfile() {
		return new StylingProfile("Generator engine stand-in: mobile", null, Collections.<String> emptySet(), Collections.<String> emptySet(),
				Collections.<String> emptySet());
	}

	public static IGroovyTagProvider createAppGenerationTagProvider(File mobilePluginDir) {
		return new FolderTagProvider(mobilePluginDir, null);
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

		public Builder standardBundlesDir(File dir) {
			generator.standardBundlesDir = dir;
			return this;
		}

		public Generator build() {
			return generator;
		}
	}

	File getStandardBundlesDir() {
		return standardBundlesDir;
	}
}
