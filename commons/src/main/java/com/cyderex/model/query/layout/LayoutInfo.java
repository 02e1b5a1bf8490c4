package com.cyderex.model.query.layout;

import com.cyderex.model.layout.LayoutType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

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
	private final List<Element> parameterDeclarations;

	public LayoutInfo(LayoutType layoutType, String path, String componentType, File file,
			Map<String, String> parameters, List<Element> parameterDeclarations) {
		this.layoutType = layoutType;
		this.path = path;
		this.componentType = componentType;
		this.file = file;
		this.parameters = ImmutableMap.copyOf(parameters);
		this.parameterDeclarations = ImmutableList.copyOf(parameterDeclarations);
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

	/** The layout:LayoutParameter declarations of the template's configuration. */
	public List<Element> getParameterDeclarations() {
		return parameterDeclarations;
	}
}
