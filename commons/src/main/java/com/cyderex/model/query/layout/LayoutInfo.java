package com.cyderex.model.query.layout;

import com.cyderex.model.layout.LayoutType;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;


/**
 * The layout chosen for an element: its path ("style/name"), kind, template file, the parameter
 * values set on the model and the parameters the template declares.
 */
public class LayoutInfo {

	private final LayoutType layoutType;
	private final String path;
	private final String componentType;
	private final File file;
	private final Map<String, String> parameters;
	private final Map<String, Map<String, String>> parameterDeclarations;

	public LayoutInfo(LayoutType layoutType, String path, String componentType, File file,
			Map<String, String> parameters, Map<String, Map<String, String>> parameterDeclarations) {
		this.layoutType = layoutType;
		this.path = path;
		this.componentType = componentType;
		this.file = file;
		this.parameters = ImmutableMap.copyOf(parameters);
		this.parameterDeclarations = ImmutableMap.copyOf(parameterDeclarations);
	}

	public LayoutType getLayoutType() {
		return layoutType;
	}

	public String getPath() {
		return path;
	}

	public String getComponentType() {
		return componentType;
	}

	public File getFile() {
		return file;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * The parameters the template declares (its wr:LayoutParameter tags): by name, the declaring
	 * tag's attributes (type, values, default...).
	 */
	public Map<String, Map<String, String>> getParameterDeclarations() {
		return parameterDeclarations;
	}
}
