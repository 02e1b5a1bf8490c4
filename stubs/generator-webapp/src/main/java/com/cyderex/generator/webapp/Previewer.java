package com.cyderex.generator.webapp;

import com.cyderex.model.ProjectType;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * STAND-IN (generator engine): renders a layout template for a page of a model: its
 * <code>${…}</code> expressions are evaluated as Groovy, with the bindings <code>page</code>, <code>element</code> (both the page) and
 * <code>project</code> (the model root).
 */
public class Previewer {

	private final ProjectType projectType;
	private final Element project;
	private final File webappPluginDir;

	public Previewer(ProjectType projectType, Element project, File webappPluginDir) {
		this.projectType = projectType;
		this.project = project;
		this.webappPluginDir = webappPluginDir;
	}

	public String previewTemplate(String template, Element page) throws Exception {
		Map<String, Object> binding = new HashMap<String, Object>();
		binding.put("page", page);
		binding.put("element", page);
		binding.put("project", project);
		binding.put("projectType", projectType);
		binding.put("pluginDir", webappPluginDir);
		String script = "return \"\"\"" + template.replace("\\", "\\\\").replace("\"\"\"", "\\\"\\\"\\\"") + "\"\"\"";
		return String.valueOf(new GroovyShell(new Binding(binding)).evaluate(script));
	}
}
