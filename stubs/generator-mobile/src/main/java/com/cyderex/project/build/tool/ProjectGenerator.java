package com.cyderex.project.build.tool;

import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.BuildPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/** Generates a mobile application from its model (through the generator engine stand-in). */
public class ProjectGenerator {

	private final BuildPlatform platform;
	private final List<BuildError> errors = new ArrayList<BuildError>();
	private boolean failOnError = true;
	private File projectDir;
	private File modelFile;
	private File outputDir;

	private ProjectGenerator(BuildPlatform platform) {
		this.platform = platform;
	}

	public static ProjectGenerator createNew(BuildPlatform platform) {
		return new ProjectGenerator(platform);
	}

	public ProjectGenerator failOnError(boolean failOnError) {
		this.failOnError = failOnError;
		return this;
	}

	public ProjectGenerator project(File projectDir) {
		this.projectDir = projectDir;
		return this;
	}

	public ProjectGenerator modelFile(File modelFile) {
		this.modelFile = modelFile;
		return this;
	}

	public ProjectGenerator outputDir(File outputDir) {
		this.outputDir = outputDir;
		return this;
	}

	/** The errors of the last generation (generation problems reported in Generation.xml). */
	public List<BuildError> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	/**
	 * The whole model of a project whose model is in files of its own (its Model.wr holds the root alone), in a
	 * temporary file: the Model.wr with the files under its Model folder read in as the IDE reads them (a folder's
	 * Properties.wr under its parent's element, the folder's other .wr files under that, then its sub-folders by name);
	 * null for a project without a Model folder.
	 */
	private File readWholeModel() throws Exception {
		File folder = new File(projectDir, "Model");
		if (!folder.isDirectory()) {
			return null;
		}
		Document model = XMLUtils.parseXMLFile(new File(projectDir, "Model.wr"), null);
		appendFolder(model.getRootElement(), folder, true);
		File whole = File.createTempFile("Model", ".wr");
		whole.deleteOnExit();
		FileUtils.writeStringToFile(whole, XMLUtils.serializeXML(model, false), "UTF-8");
		return whole;
	}

	private static void appendFolder(Element parent, File folder, boolean root) throws Exception {
		Element element = parent;
		if (!root) {
			File properties = new File(folder, "Properties.wr");
			if (!properties.isFile()) {
				return;
			}
			element = XMLUtils.parseXMLFile(properties, null).getRootElement().createCopy();
			parent.add(element);
		}
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isFile() && child.getName().endsWith(".wr") && !child.getName().equals("Properties.wr")) {
				element.add(XMLUtils.parseXMLFile(child, null).getRootElement().createCopy());
			}
		}
		for (File child : children) {
			if (child.isDirectory() && !ResourceHelper.RESERVED_TEAM_FOLDER_NAMES.contains(child.getName())) {
				appendFolder(element, child, false);
			}
		}
	}

	public void generate(BuildMonitor monitor) throws BuildException {
		if (projectDir == null || outputDir == null) {
			throw new BuildException("Missing project or output folder");
		}
		errors.clear();
		monitor.beginWork("Generating " + projectDir.getName(), 2);
		try {
			File pluginDir = null;
			try {
				pluginDir = platform.getPlugin("com.cyderex.generator.mobile");
			} catch (RuntimeException e) {
				monitor.log("No mobile generator plug-in folder: generating without its templates", BuildMonitor.Priority.WARNING);
			}
			File wholeModel = modelFile == null ? readWholeModel() : null;
			Generator.Builder builder = Generator.builder(projectDir, pluginDir, Collections.<String> emptyList())
					.projectFile(modelFile != null ? modelFile : wholeModel != null ? wholeModel : new File(projectDir, "Model.wr"))
					.outputDir(outputDir);
			try {
				builder.build().generate();
			} finally {
				if (wholeModel != null) {
					wholeModel.delete();
				}
			}
			monitor.worked(1);
			File report = new File(projectDir, ".Temp~/Generation.xml");
			if (report.isFile()) {
				Element root = XMLUtils.parseXMLFile(report, null).getRootElement();
				for (Iterator<?> i = root.elementIterator("Exception"); i.hasNext();) {
					Element exception = (Element) i.next();
					String message = exception.valueOf("Reason") + " [" + exception.attributeValue("target", "") + "]";
					errors.add(new BuildError(message, new Exception(exception.valueOf("Cause"))));
					monitor.log(message, BuildMonitor.Priority.ERROR);
				}
			}
			monitor.worked(1);
		} catch (Exception e) {
			throw new BuildException("Unable to generate " + projectDir, e);
		} finally {
			monitor.taskDone();
		}
		if (failOnError && !errors.isEmpty()) {
			throw new BuildException(errors.size() + " generation error(s): " + errors.get(0).getMessage());
		}
	}
}
