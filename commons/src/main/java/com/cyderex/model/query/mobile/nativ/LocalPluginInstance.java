package com.cyderex.model.query.mobile.nativ;

import java.io.File;

/**
 * A native plugin defined by a file of a project's NativePlugins folder; its local identifier is
 * the file name without extension.
 */
public class LocalPluginInstance extends PluginInstance {

	public LocalPluginInstance(File definitionFile) {
		super(definitionFile, ComponentPluginInstance.resolveLocalIdentifier(definitionFile.getName()));
	}
}
