package com.cyderex.model.query.mobile.nativ;

import java.io.File;

/**
 * A native plugin that a component type requires, defined in the NativePlugins folder of the
 * component's folder or of its workspace project.
 */
public class ComponentPluginInstance extends LocalPluginInstance {

	private static final String EXTENSION = ".xml";

	private final String componentType;

	public ComponentPluginInstance(String componentType, File definitionFile) {
		super(definitionFile);
		this.componentType = componentType;
	}

	public String getComponentType() {
		return componentType;
	}

	/** The definition file name of a local identifier: "camera" gives "camera.xml". */
	public static String resolveDefinitionFileName(String localIdentifier) {
		return localIdentifier + EXTENSION;
	}

	/** The local identifier of a definition file name: "camera.xml" (or the plugin's "camera.zip") gives "camera". */
	public static String resolveLocalIdentifier(String fileName) {
		return fileName.endsWith(EXTENSION) || fileName.endsWith(".zip") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
	}
}
